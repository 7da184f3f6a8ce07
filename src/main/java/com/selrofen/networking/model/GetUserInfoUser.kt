/*
 * Gson model for one user in a GetUserInfoResponse, keyed by userIDHash.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only userIDHash and returnCode are required, devices defaults to empty, and signingKey, isBot
 * and source stay null when absent.
 */
data class GetUserInfoUser(
    @Expose
    @SerializedName("uname")
    val userIDHash: String,
    @Expose
    @SerializedName("ret_code")
    val returnCode: Int,
    @Expose
    @SerializedName("devices")
    val devices: List<GetUserInfoDevice> = emptyList(),
    @Expose
    @SerializedName("skey")
    val signingKey: String? = null,
    @Expose
    @SerializedName("is_bot")
    val isBot: Int? = null,
    @Expose
    @SerializedName("source")
    val source: String? = null
)
