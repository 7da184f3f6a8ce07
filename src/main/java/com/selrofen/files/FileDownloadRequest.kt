/*
 * Pairs a file guid with the hash given for its download.
 */
package com.selrofen.files

data class FileDownloadRequest(
    val guid: String,
    val fileHash: String
)
