/*
 * Gson model for one lookup target inside a GetUserInfoRequest.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * needSigningKey and isSearch are integer flags, with isSearch defaulting to 0, and apps is sent
 * under key_map. domain has no default, so callers must pass it, even as null.
 */
data class GetUserInfoTarget(
    @Expose
    @SerializedName("uname")
    val userIDHash: String,
        @Expose
        @SerializedName("type")
        val aliasType: Int,
        @Expose
        @SerializedName("skey")
        val needSigningKey: Int,
        @Expose
        @SerializedName("lookup")
        val isSearch: Int = 0,
    @Expose
    @SerializedName("key_map")
    val apps: GetUserInfoApps = GetUserInfoApps(),
        @Expose
        @SerializedName("domain")
        val domain: String?
)
