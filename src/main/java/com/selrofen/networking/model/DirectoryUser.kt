/*
 * Holds one directory entry, each JSON key mapped by @SerializedName to a differently named Kotlin
 * property.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only fullName is declared nullable.
 */
data class DirectoryUser (
    @Expose @SerializedName("uname") val idHash: String,
    @Expose @SerializedName("username") val alias: String,
    @Expose @SerializedName("full_name") val fullName: String?,
    @Expose @SerializedName("in_network") val isInNetwork: Boolean,
    @Expose @SerializedName("is_bot") val isBot: Boolean,
    @Expose @SerializedName("network_id") val networkID: String
)
