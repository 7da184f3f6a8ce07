package com.selrofen.sdk

import com.lanbetro.selrofen.SelrofenHashHelper
import com.lanbetro.selrofen.SelrofenServerCrypto
import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.CryptoEngine
import timber.log.Timber
import java.security.MessageDigest

/**
 * Failures to parse a key or a cipher buffer are logged and returned as null, never thrown.
 */
class SelrofenSDKCipher : SelrofenCipher {
    /**
     * Generates a username hash using the Selrofen server crypto SDK
     *
     * @param username the raw username to hash
     * @return the generated username hash
     */
    override fun generateUsernameHash(username: String): String? {
        return SelrofenHashHelper.getServerHash(username)
    }

    /**
     * Generates an external hash using the Selrofen server crypto SDK
     *
     * @param input the raw data to hash
     * @return the generated hash
     */
    override fun generateExternalHash(input: String): String? {
        return SelrofenHashHelper.getServerExternalIDHash(input)
    }

    /**
     * Generates a SHA-256 for arbitrary data
     *
     * @param input the raw data to hash
     * @return the generated SHA-256 hash
     */
    override fun generateSHA256(input: ByteArray): ByteArray {
        // Each call gets its own MessageDigest, so concurrent callers share no state. The result
        // is always 32 bytes.
        return MessageDigest.getInstance("SHA-256").digest(input)
    }

    /**
     * Generates a SHA-512 for arbitrary data
     *
     * @param input the raw data to hash
     * @return the generated SHA-512 hash
     */
    override fun generateSHA512(input: ByteArray): ByteArray {
        // The result is always 64 bytes.
        return MessageDigest.getInstance("SHA-512").digest(input)
    }

    /**
     * Encrypts registration data using the Selrofen Server Crypto SDK Encrypt the raw registration data using the Selrofen server crypto sdk
     *
     * @param plainText The plaintext to encrypt
     * @return RegistrationCipherData instance
     */
    override fun cipherRegistrationData(plainText: String): RegistrationCipherData? {
        val serverCipher = SelrofenServerCrypto.encryptRegistrationJSON(plainText)
        if (serverCipher == null) {
            Timber.e("Unable to encrypt registration data")
            return null
        }
        // Callers must keep this object with the cipher text, because decipherRegistrationData
        // needs it later.
        return RegistrationCipherData(serverCipher.jsonID, serverCipher.json, serverCipher.jsonSecure, serverCipher.key)
    }

    /**
     * Decrypts registration data using the Selrofen Server Crypto SDK
     *
     * @param cipherData the registrationCipherData object to use
     * @param cipherText the encrypted data
     * @return the decrypted data
     */
    override fun decipherRegistrationData(cipherText: ByteArray, cipherData: RegistrationCipherData): ByteArray? {
        // This decodes through the String path and then encodes to UTF-8, so a null string gives
        // null bytes.
        return decipherRegistrationDataString(cipherText, cipherData)?.toByteArray(Charsets.UTF_8)
    }

    /**
     * Decrypts registration data using the Selrofen Server Crypto SDK
     *
     * @param cipherData the registrationCipherData object to use
     * @param cipherText the encrypted data
     * @return the decrypted data
     */
    override fun decipherRegistrationDataString(cipherText: ByteArray, cipherData: RegistrationCipherData): String? {
        // Only the decryption key from cipherData is used here.
        return SelrofenServerCrypto.decryptRegistrationJSON(cipherData.decryptionKey, cipherText)
    }

    /**
     * Encrypts selected data with a provided key
     *
     * @param plainText  the data to encrypt
     * @param sessionKey the key to use
     * @return the cipher data
     */
    override fun cipherSessionData(plainText: String, sessionKey: ByteArray): ByteArray? {
        // A key buffer that CipherKey.fromBuffer cannot parse yields null instead of cipher text.
        val key = CipherKey.fromBuffer(sessionKey)
        if (key == null) {
            Timber.e("Unable to generate cipher key")
            return null
        }
        // toByteArray() encodes as UTF-8, so this matches the ByteArray overload. The serialized
        // result is the buffer that decipherSessionData parses with CipherResult.fromBuffer.
        return CryptoEngine.cipher(plainText.toByteArray(), null, key, null)?.serialize()
    }

    /**
     * Encrypts selected data with a provided key
     *
     * @param plainText  the data to encrypt
     * @param sessionKey the key to use
     * @return the cipher data
     */
    override fun cipherSessionData(plainText: ByteArray, sessionKey: ByteArray): ByteArray? {
        val key = CipherKey.fromBuffer(sessionKey)
        if (key == null) {
            Timber.e("Unable to generate cipher key")
            return null
        }
        return CryptoEngine.cipher(plainText, null, key, null)?.serialize()
    }

    /**
     * Decrypts selected data with a provided key
     *
     * @param cipherText   the encrypted data
     * @param sessionKey the key to use
     * @return the decrypted data
     */
    override fun decipherSessionData(cipherText: ByteArray, sessionKey: ByteArray): ByteArray? {
        val key = CipherKey.fromBuffer(sessionKey)
        if (key == null) {
            Timber.e("Unable to generate cipher key")
            return null
        }

        // The input must be the serialized output of cipherSessionData. A buffer that cannot be
        // parsed returns null.
        val cipherResult = CipherResult.fromBuffer(cipherText)
        if (cipherResult == null) {
            Timber.e("Unable to generate cipher result")
            return null
        }

        return CryptoEngine.decipher(cipherResult, null, key, true)
    }

    /**
     * Decrypts selected data with a provided key
     *
     * @param cipherText   the encrypted data
     * @param sessionKey the key to use
     * @return the decrypted data
     */
    override fun decipherSessionDataString(cipherText: ByteArray, sessionKey: ByteArray): String? {
        // Kotlin's String(ByteArray) decodes as UTF-8, which matches the encoding in
        // cipherSessionData, so text round-trips.
        return decipherSessionData(cipherText, sessionKey)?.let { String(it) }
    }
}
