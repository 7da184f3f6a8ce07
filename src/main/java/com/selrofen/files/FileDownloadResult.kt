/*
 * Reports whether a download succeeded, along with the file's guid.
 */
package com.selrofen.files

data class FileDownloadResult(
    val success: Boolean,
    val guid: String
)
