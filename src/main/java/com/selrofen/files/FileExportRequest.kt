/*
 * Describes exporting a guid's file with its key, name and MIME type; overwrite defaults to false
 * and notification to true.
 */
package com.selrofen.files

data class FileExportRequest(
    val guid: String,
    val fileName: String,
    val mimeType: String,
    val decryptionKey: ByteArray,
    val outputFolder: String,
    val overwrite: Boolean = false,
    val showNotification: Boolean = true
)
