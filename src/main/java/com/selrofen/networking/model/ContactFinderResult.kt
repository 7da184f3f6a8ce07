/*
 * One contact-lookup match read from JSON, mapping the server's keys to clearer property names.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ContactFinderResult(
    @SerializedName("id") @Expose val identifier: String,
    @SerializedName("linkID") @Expose val linkIDHash: String,
    @SerializedName("target_uname") @Expose val idHash: String,
    @SerializedName("username") @Expose val username: String?,
    @SerializedName("target_user") @Expose val usernameAlias: String?,
    @SerializedName("target_first") @Expose val firstName: String?,
    @SerializedName("target_last") @Expose val lastName: String?
)
