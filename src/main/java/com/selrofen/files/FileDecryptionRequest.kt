/*
 * Bundles a file guid, its decryption key and an output location; overwrite defaults to false.
 */
package com.selrofen.files

data class FileDecryptionRequest(
    val guid: String,
    val decryptionKey: ByteArray,
    val outputFolder: String,
    val outputFileName: String,
    val overwrite: Boolean = false
)
