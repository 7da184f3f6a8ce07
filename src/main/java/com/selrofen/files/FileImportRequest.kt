/*
 * Carries a content Uri plus optional name, MIME type and size limit for an import.
 */
package com.selrofen.files

import android.net.Uri

data class FileImportRequest(
    val uri: Uri,
    val fileName: String? = "",
    val mimeType: String? = "",
    val maxFileSize: Long = -1
)
