/*
 * Adapts the path-based lanbetro encryptor to the FileEncryptor interface. Encrypt and decrypt
 * pass each File's absolute path along with the key, and return the delegate's Boolean unchanged.
 * Key generation is forwarded too, while hashing and GUID creation are done here.
 */
package com.selrofen.files

import com.selrofen.util.hash
import com.selrofen.utils.HexUtils
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Delegates to com.lanbetro.selrofen.SelrofenFileEncryptor, which takes absolute path strings rather than
 * File objects.
 */
class SelrofenFileEncryptor : FileEncryptor {

    override fun encryptFile(decrypted: File, encrypted: File, key: ByteArray): Boolean {
        return com.lanbetro.selrofen.SelrofenFileEncryptor.encryptFile(decrypted.absolutePath, encrypted.absolutePath, key)
    }

    override fun decryptFile(encrypted: File, decrypted: File, key: ByteArray): Boolean {
        return com.lanbetro.selrofen.SelrofenFileEncryptor.decryptFile(encrypted.absolutePath, decrypted.absolutePath, key)
    }

    /**
     * Computes a SHA-512 digest of the file and returns it as a hex string. I/O and
     * missing-algorithm errors propagate to the caller.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun hashFile(encrypted: File): String {
        val hash = encrypted.hash("SHA-512")
        return HexUtils.toHexString(hash)
    }

    override fun generateGuid(): String {
        return UUID.randomUUID().toString()
    }

    override fun generateDecryptionKey(): ByteArray {
        return com.lanbetro.selrofen.SelrofenFileEncryptor.generateRandomKey()

    }

}
