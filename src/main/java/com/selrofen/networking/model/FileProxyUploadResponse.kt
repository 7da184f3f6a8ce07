/*
 * Upload response with the file's guid and a nullable domain, two fields the download request also
 * carries.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FileProxyUploadResponse (
    @Expose @SerializedName("guid") val guid: String,
    @Expose @SerializedName("domain") val domain: String?
)
