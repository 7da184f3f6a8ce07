package com.lanbetro.selrofen

import com.selrofen.crypto.Cipher
import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.ECCurve
import com.selrofen.crypto.ECDHCipherContext
import com.selrofen.crypto.KDFAlgo
import com.selrofen.crypto.KDFMeta
import com.selrofen.utils.Base64Utils
import timber.log.Timber

/**
 * Registration requests go out before there is a session key, so they are encrypted to the
 * server's registration key (the first key set through SelrofenCryptoIface, a PEM P-521 public
 * key): a new P-521 key pair per request, ECDH with the server key, HKDF-SHA512 with the info
 * "selrofen-registration" gives an AES-256-GCM key. The request carries the new public key (X.509
 * DER, Base64) as its json id and the encrypted JSON (a serialised CipherResult, Base64) as its
 * secure JSON. The server derives the same key from its private key and answers under it; that
 * key is the one [ServerCipher.key] keeps for [decryptRegistrationJSON].
 */
object SelrofenServerCrypto {
    private val KDF_INFO = "selrofen-registration".toByteArray()

    class ServerCipher(
        val jsonID: String,
        val json: String,
        val jsonSecure: String,
        val key: ByteArray
    )

    /**
     * Returns null when no usable server key is set or encryption fails.
     */
    @JvmStatic
    fun encryptRegistrationJSON(plainText: String): ServerCipher? {
        val pem = SelrofenCryptoIface.getServerKeys().firstOrNull() ?: run {
            Timber.e("No server registration key set")
            return null
        }
        val serverKey = try {
            CryptoEngine.importEcKey(Base64Utils.fromBase64(pemBody(pem)), false)
        } catch (e: IllegalArgumentException) {
            null
        } ?: run {
            Timber.e("Server registration key is not an EC public key")
            return null
        }
        val ecdh = ECDHCipherContext.gen(ECCurve.p521(), Cipher.aes256Gcm()) ?: return null
        val meta = KDFMeta.fromComponents(KDFAlgo.hkdfSha512(), null, KDF_INFO) ?: return null
        val key = ecdh.deriveKey(serverKey, meta) ?: return null
        val sealed = CryptoEngine.cipher(plainText.toByteArray(), null, key, null) ?: return null
        return ServerCipher(
            Base64Utils.toBase64String(ecdh.localKey.pubData),
            plainText,
            Base64Utils.toBase64String(sealed.serialize()),
            key.serialize()
        )
    }

    /**
     * Opens the server's answer: a serialised CipherResult, sent as bytes or as Base64 text.
     * Returns null for another key or changed data.
     */
    @JvmStatic
    fun decryptRegistrationJSON(key: ByteArray, cipherText: ByteArray): String? {
        val cipherKey = CipherKey.fromBuffer(key) ?: return null
        val result = CipherResult.fromBuffer(cipherText) ?: try {
            CipherResult.fromBuffer(Base64Utils.fromBase64(String(cipherText).trim()))
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        return CryptoEngine.decipher(result, null, cipherKey, true)?.let { String(it) }
    }

    private fun pemBody(pem: String): String =
        pem.lines().filterNot { it.startsWith("-----") }.joinToString("").trim()
}
