package com.selrofen.networking.websockets

import com.selrofen.sdk.SelrofenCipher
import com.selrofen.session.SessionManager
import com.selrofen.switchboard.EncryptionProvider

/**
 * Encryption provider which serves as wrapper for Selrofen's crypto layer.
 *
 * Arguments:
 * @param cipher The cryptography interface being used to encrypt/decrypt data
 * @param sessionManager The active session manager used to associate packet with correct session
 */
class SelrofenEncryptionProvider(private val cipher: SelrofenCipher, private val sessionManager: SessionManager) : EncryptionProvider {

    /**
     * Deciphers and returns decrypted data packet
     */
    override fun decrypt(data: ByteArray): ByteArray = cipher.decipherSessionData(data, sessionManager.activeSession!!.sessionKey)!!

    /**
     * Ciphers and returns encrypted data packet
     */
    override fun encrypt(data: ByteArray): ByteArray = cipher.cipherSessionData(data, sessionManager.activeSession!!.sessionKey)!!
}
