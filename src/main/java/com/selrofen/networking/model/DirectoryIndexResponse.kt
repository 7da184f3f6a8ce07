/*
 * Carries the total directory user count and the users on the returned page, with an empty default
 * list.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DirectoryIndexResponse(
    @Expose
    @SerializedName("total_results")
    val totalUserCount: Int,

    @Expose
    @SerializedName("matches")
    val users: List<DirectoryUser> = listOf()
)
