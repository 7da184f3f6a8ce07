/*
 * Fields other than success default to empty values, so a result can be built from success alone.
 */
package com.selrofen.files

data class FileEncryptionResult(
    val success: Boolean,
    val filePath: String = "",
    val guid: String = "",
    val fileHash: String = "",
    val decryptionKey: ByteArray = ByteArray(0)
)
