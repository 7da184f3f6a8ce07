package com.selrofen.files

import java.io.File

/**
 * Encrypts and decrypts attachment files and makes their names, keys and hashes.
 */
interface FileEncryptor {
    fun encryptFile(decrypted: File, encrypted: File, key: ByteArray): Boolean
    fun decryptFile(encrypted: File, decrypted: File, key: ByteArray): Boolean
    fun hashFile(encrypted: File): String
    fun generateGuid(): String
    fun generateDecryptionKey(): ByteArray
}
