/*
 * Pairs a group ID with an optional domain, serialized as "groupId" and "domain".
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * domain defaults to null when the caller omits it.
 */
data class CallDomain(
    @Expose @SerializedName("groupId")
    val groupID: String,
    @Expose @SerializedName("domain")
    val domain: String? = null
)
