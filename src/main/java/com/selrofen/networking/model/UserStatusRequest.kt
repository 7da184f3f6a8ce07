package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * serverIDHash is sent as "uname"; unlike the session requests, this extends no
 * SelrofenSessionRequest.
 */
data class UserStatusRequest(
    @Expose
    @SerializedName("uname")
    val serverIDHash: String,

    @Expose
    @SerializedName("lastRefreshTime")
    val lastRefreshTime: Long
)
