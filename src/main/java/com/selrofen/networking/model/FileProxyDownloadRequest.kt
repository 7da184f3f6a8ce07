/*
 * Download request body: the upload request's four identity fields plus the file's guid, sent as
 * "fileId", and an optional domain.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FileProxyDownloadRequest (
    @Expose @SerializedName("uname") val userIDHash: String,
    @Expose @SerializedName("appid") val appID: String,
    @Expose @SerializedName("devid") val devID: String,
    @Expose @SerializedName("ctr") val ctr: Long,
    @Expose @SerializedName("fileId") val guid: String,
    @Expose @SerializedName("domain") val domain: String?
)
