package com.lanbetro.selrofen

import com.selrofen.crypto.Cipher
import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.CryptoEngine
import timber.log.Timber

/**
 * Call crypto. A call key is a serialised AES-256-GCM CipherKey shared by the participants;
 * contact data (usernames, user id hashes) passes between them encrypted under it.
 *
 * The media of a call would be encrypted by the calling transport through function pointers
 * (encryptDataPtr/decryptDataPtr). On the JVM there is no native transport to hand them to, so
 * they are 0 (none) and a call's start and end have no media crypto to set up or tear down.
 */
object NPLCrypto {
    @JvmStatic
    fun initializeCall() {
    }

    @JvmStatic
    fun endCall() {
    }

    /** A new call key. */
    @JvmStatic
    fun genKey(): ByteArray = CryptoEngine.randomKey(Cipher.aes256Gcm()).serialize()

    /** Encrypts contact data under the call key; empty when the key is unusable. */
    @JvmStatic
    fun encodeContactData(data: ByteArray, key: ByteArray): ByteArray {
        val cipherKey = CipherKey.fromBuffer(key) ?: run {
            Timber.e("Invalid call key")
            return ByteArray(0)
        }
        return CryptoEngine.cipher(data, null, cipherKey, null)?.serialize() ?: ByteArray(0)
    }

    /** Decrypts contact data; empty for another key or changed data. */
    @JvmStatic
    fun decodeContactData(data: ByteArray, key: ByteArray): ByteArray {
        val cipherKey = CipherKey.fromBuffer(key) ?: return ByteArray(0)
        return CryptoEngine.decipher(CipherResult.fromBuffer(data), null, cipherKey, true) ?: run {
            Timber.e("Unable to decode call contact data")
            ByteArray(0)
        }
    }

    @JvmStatic
    fun encryptDataPtr(): Long = 0L

    @JvmStatic
    fun decryptDataPtr(): Long = 0L
}
