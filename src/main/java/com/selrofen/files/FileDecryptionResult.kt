/*
 * Reports whether decryption succeeded; decryptedFile defaults to null when not supplied.
 */
package com.selrofen.files

import java.io.File

data class FileDecryptionResult(
    val success: Boolean,
    val decryptedFile: File? = null
)
