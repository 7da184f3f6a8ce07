/*
 * Gson model for one device in a user-info reply, mapping short JSON keys such as appid, devid2
 * and ecc onto readable property names.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only appIDHash and deviceID are required, and every key and signature field stays null when
 * absent.
 */
data class GetUserInfoDevice(
    @Expose
    @SerializedName("appid")
    val appIDHash: String,
    @Expose
    @SerializedName("devid2")
    val deviceID: String,
    @Expose
    @SerializedName("pubkey")
    val publicKey: String? = null,
    @Expose
    @SerializedName("pubkey2")
    val publicKey2: String? = null,
    @Expose
    @SerializedName("usig")
    val userSignature: String? = null,
    @Expose
    @SerializedName("eccid")
    val messageKeyID: String? = null,
    @Expose
    @SerializedName("ecc")
    val messageKey: String? = null,
    @Expose
    @SerializedName("eccsig")
    val messageKeySignature: String? = null
)
