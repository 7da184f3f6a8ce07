/*
 * Binds the eccid, eccpub and eccsig JSON keys to a Long identifier and two strings.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ECKey (
    @Expose @SerializedName("eccid") val identifier: Long,
    @Expose @SerializedName("eccpub") val publicKey: String,
    @Expose @SerializedName("eccsig") val signature: String
)
