/*
 * Wraps a SelrofenCipher for the NetworkCipher interface in two modes: registration, which keeps
 * the data from one encrypt call for the matching decrypt, and session, which uses the key of the
 * session that SessionManager reports as active. cipherRegistration must run before
 * decipherRegistration, and a successful decipher clears the stored data, so each stored value
 * serves one response. A null result from the cipher, or the absence of an active session, is
 * turned into an IllegalStateException.
 */
package com.selrofen.networking

import com.selrofen.sdk.RegistrationCipherData
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.session.Session
import com.selrofen.session.SessionManager
import com.selrofen.utils.Base64Utils

class SelrofenNetworkCipher(private val cipher: SelrofenCipher, private val sessionManager: SessionManager) : NetworkCipher {

    /**
     * Null before the first cipherRegistration and after a successful decipherRegistration; a
     * second cipherRegistration overwrites it.
     */
    private var tempData: RegistrationCipherData? = null

    private fun getSession(): Session {
        val session = sessionManager.activeSession
        if (session != null) {
            return session
        }
        throw IllegalStateException("Not logged in")
    }

    /**
     * Empty string whenever no registration data is held.
     */
    override val registrationJsonID: String
        get() = tempData?.jsonID ?: ""

    override fun cipherRegistration(plainText: String): String {
        val data = cipher.cipherRegistrationData(plainText)
        if (data != null) {
            tempData = data
            return data.encrypted
        }
        throw IllegalStateException("Unable to encrypt data")
    }

    override fun decipherRegistration(cipherText: ByteArray): ByteArray {
        val temp = tempData
        if (temp != null) {
            val data  = cipher.decipherRegistrationData(cipherText, temp)
            if (data != null) {
                // Cleared only on success; when deciphering fails the data stays, so the same
                // response can be retried.
                tempData = null
                return data
            }
            throw IllegalStateException("Unable to decrypt data")
        }
        throw IllegalStateException("Missing encryption data")
    }

    /**
     * Reading this throws IllegalStateException when no session is active.
     */
    override val sessionJsonID: String
        get() = getSession().appID

    override fun cipherSession(plainText: String): String {
        val session = getSession()
        val data = cipher.cipherSessionData(plainText, session.sessionKey)
        if (data != null) {
            // Session output is Base64 encoded, unlike registration output, which is returned as
            // the cipher gave it; a null encoding also ends in the exception below.
            val text = Base64Utils.toBase64String(data)
            if (text != null) {
                return text
            }
        }
        throw IllegalStateException("Unable to encrypt data")
    }

    override fun decipherSession(cipherText: ByteArray): ByteArray {
        val session = getSession()
        val data = cipher.decipherSessionData(cipherText, session.sessionKey)
        if (data != null) {
            return data
        }
        throw IllegalStateException("Unable to decrypt data")
    }

}
