package com.selrofen.files

import java.io.File

/**
 * Encrypts and decrypts attachment files with a file key, hashes encrypted files and makes the
 * ids and keys of new files.
 */
interface FileEncryptor {
    fun encryptFile(decrypted: File, encrypted: File, key: ByteArray): Boolean

    fun decryptFile(encrypted: File, decrypted: File, key: ByteArray): Boolean

    /** Hex hash of the encrypted file as the server knows it. */
    fun hashFile(encrypted: File): String

    fun generateGuid(): String

    fun generateDecryptionKey(): ByteArray
}
