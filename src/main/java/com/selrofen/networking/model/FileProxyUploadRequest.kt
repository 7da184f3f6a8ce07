/*
 * Upload request body with user, app and device identifiers plus a Long ctr, the four fields the
 * download request starts with.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FileProxyUploadRequest(
    @Expose @SerializedName("uname") val userIDHash: String,
    @Expose @SerializedName("appid") val appID: String,
    @Expose @SerializedName("devid") val devID: String,
    @Expose @SerializedName("ctr") val ctr: Long
)
