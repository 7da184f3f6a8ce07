/*
 * Reads the download response, whose only field, signedUrl, becomes url.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FileProxyDownloadResponse (@Expose @SerializedName("signedUrl") val url: String)
