/*
 * Session request body for a user-info lookup, listing the targets to resolve.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * containsSelf and getSuspendedApps go out as integers under is_s and show_s, not as JSON
 * booleans.
 */
data class GetUserInfoRequest(
    @Expose
    @SerializedName("targets")
    val targets: List<GetUserInfoTarget>,
    @Expose
    @SerializedName("is_s")
    val containsSelf: Int,
    @Expose
    @SerializedName("show_s")
    val getSuspendedApps: Int
) : SelrofenSessionRequest()
