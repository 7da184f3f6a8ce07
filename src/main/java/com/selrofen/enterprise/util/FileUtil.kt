package com.selrofen.enterprise.util

import android.webkit.MimeTypeMap

object FileUtil {

    /**
     * The extension of a file name, without the dot: "report.pdf" gives "pdf". A name without an
     * extension falls back to the extension registered for the mime type, and to "" when there is
     * none.
     */
    @JvmStatic
    fun getFileNameExtension(fileName: String?, mimeType: String?): String {
        val name = fileName ?: ""
        val dot = name.lastIndexOf('.')
        if (dot >= 0 && dot < name.length - 1) {
            return name.substring(dot + 1)
        }
        if (!mimeType.isNullOrBlank()) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.let { return it }
        }
        return ""
    }
}
