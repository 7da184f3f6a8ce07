// Stand-in for the app's backend server (part of the local server replacement, see SelrofenServer):
// the server's half of the app's request ciphering, on the crypto stand-in (com.selrofen.crypto).
package com.selrofen.server

import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.CryptoEngine
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The ciphering the app does (NetworkCipher over SelrofenSDKCipher / SelrofenServerCrypto):
 *  - registration: the json id is the client's new P-521 public key (X.509 DER, Base64); ECDH with
 *    the server's registration key and HKDF-SHA512 (info "selrofen-registration") give an
 *    AES-256-GCM key; the body is a serialised CipherResult (Base64); the answer is sealed with the
 *    same key.
 *  - session: the session key is the device's refresh key (a serialised CipherKey, sent Base64 at
 *    registration); bodies are Base64 of a serialised CipherResult, answers and switchboard frames
 *    the serialised CipherResult bytes.
 */
class CryptoServerCipher(private val registrationKey: PrivateKey) : ServerCipher {

    private val decoder = Base64.getMimeDecoder()

    override fun openRegistration(jsonID: String, jsonSecure: String): ServerCipher.Opened? {
        return try {
            val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoder.decode(jsonID)))
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(registrationKey)
            agreement.doPhase(peer, true)
            val keyBytes = hkdfSha512(agreement.generateSecret(), KDF_INFO, 32)
            val key = CipherKey.fromBuffer(cipherKeyBuffer(keyBytes)) ?: return null
            val result = CipherResult.fromBuffer(decoder.decode(jsonSecure)) ?: return null
            val plain = CryptoEngine.decipher(result, null, key, true) ?: return null
            ServerCipher.Opened(String(plain, Charsets.UTF_8), key)
        } catch (e: Exception) {
            null
        }
    }

    override fun sealRegistration(context: Any?, json: String): ByteArray {
        val key = context as CipherKey
        return CryptoEngine.cipher(json.toByteArray(Charsets.UTF_8), null, key, null).serialize()
    }

    override fun openSession(sessionKey: ByteArray, jsonSecure: String): String? {
        return try {
            openSessionBytes(sessionKey, decoder.decode(jsonSecure.trim()))?.let { String(it, Charsets.UTF_8) }
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun openSessionBytes(sessionKey: ByteArray, data: ByteArray): ByteArray? {
        val key = CipherKey.fromBuffer(sessionKey) ?: return null
        val result = CipherResult.fromBuffer(data) ?: return null
        return CryptoEngine.decipher(result, null, key, true)
    }

    override fun sealSession(sessionKey: ByteArray, data: ByteArray): ByteArray {
        val key = CipherKey.fromBuffer(sessionKey) ?: throw IllegalStateException("bad session key")
        return CryptoEngine.cipher(data, null, key, null).serialize()
    }

    /** A login the device's refresh key cannot open is refused. */
    override fun openLogin(appID: String, body: String): ServerCipher.Login? = null

    private fun hkdfSha512(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA512").run {
            init(SecretKeySpec(key, "HmacSHA512"))
            doFinal(data)
        }
        val prk = hmac(ByteArray(64), ikm)
        val okm = ByteArrayOutputStream()
        var block = ByteArray(0)
        var counter = 1
        while (okm.size() < length) {
            block = hmac(prk, block + info + byteArrayOf(counter++.toByte()))
            okm.write(block)
        }
        return okm.toByteArray().copyOf(length)
    }

    /** The crypto stand-in's serialised CipherKey: cipher id (1 = AES-256-GCM), then the key bytes. */
    private fun cipherKeyBuffer(key: ByteArray): ByteArray = byteArrayOf(1) + key

    companion object {
        private val KDF_INFO = "selrofen-registration".toByteArray()
    }
}
