/*
 * Config request built on SelrofenRequest; password defaults to null, so callers may pass just the
 * token.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetAppConfigRequest(@Expose @SerializedName("token") val token: String, @Expose @SerializedName("password") val password: String? = null)
    : SelrofenRequest()
