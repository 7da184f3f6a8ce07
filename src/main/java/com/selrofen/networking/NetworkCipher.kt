/*
 * Maps each REST endpoint to one of two cipher channels, registration or session, and applies that
 * channel to outgoing text and incoming bytes. Implementers supply the two JSON ids and the four
 * primitives. The default methods getJsonID, cipher and decipher share one grouping: nine
 * endpoints use registration, while CHECK_HEARTBEAT and every unlisted endpoint use session. The
 * three when blocks must be edited together, or a request could carry one channel's id while its
 * body is ciphered with the other.
 */
package com.selrofen.networking

interface NetworkCipher {

    /**
     * Returned by getJsonID for the nine registration endpoints, such as CREATE_ACCOUNT or
     * ATO_UPDATE.
     */
    val registrationJsonID: String

    /**
     * Returned for CHECK_HEARTBEAT and, through the else branch, for any endpoint not listed,
     * including enum values added later.
     */
    val sessionJsonID: String

    /**
     * Heartbeat gets the session id even though cipher and decipher leave its payload untouched.
     */
    fun getJsonID(endpoint: SelrofenRestEndpoint): String {
        when (endpoint) {
            SelrofenRestEndpoint.CHECK_HEARTBEAT -> return sessionJsonID
            SelrofenRestEndpoint.GET_OPEN_ID_CONNECT_INFO -> return registrationJsonID
            SelrofenRestEndpoint.PROVISION_SSO_USER -> return registrationJsonID
            SelrofenRestEndpoint.CREATE_ACCOUNT -> return registrationJsonID
            SelrofenRestEndpoint.ADD_DEVICE -> return registrationJsonID
            SelrofenRestEndpoint.RESET_ACCOUNT -> return registrationJsonID
            SelrofenRestEndpoint.CHECK_ACCOUNT -> return registrationJsonID
            SelrofenRestEndpoint.CREATE_PRO_NETWORK -> return registrationJsonID
            SelrofenRestEndpoint.IS_EMAIL_VERIFIED -> return registrationJsonID
            SelrofenRestEndpoint.ATO_UPDATE -> return registrationJsonID
            else -> return sessionJsonID
        }
    }

    /**
     * Called by cipher for the registration group.
     */
    fun cipherRegistration(plainText: String): String

    /**
     * Called by cipher for every endpoint outside the registration group except CHECK_HEARTBEAT.
     */
    fun cipherSession(plainText: String): String

    /**
     * Text in and text out, so any binary result must come back already encoded as a String.
     */
    fun cipher(endpoint: SelrofenRestEndpoint, plainText: String): String {
        when (endpoint) {
            // Heartbeat payloads are sent unciphered
            SelrofenRestEndpoint.CHECK_HEARTBEAT -> return plainText
            SelrofenRestEndpoint.GET_OPEN_ID_CONNECT_INFO -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.PROVISION_SSO_USER -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.CREATE_ACCOUNT -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.ADD_DEVICE -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.RESET_ACCOUNT -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.CHECK_ACCOUNT -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.CREATE_PRO_NETWORK -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.IS_EMAIL_VERIFIED -> return cipherRegistration(plainText)
            SelrofenRestEndpoint.ATO_UPDATE -> return cipherRegistration(plainText)
            else -> return cipherSession(plainText)
        }
    }

    /**
     * Called by decipher for the same nine endpoints that cipher sends to cipherRegistration.
     */
    fun decipherRegistration(cipherText: ByteArray): ByteArray

    fun decipherSession(cipherText: ByteArray): ByteArray

    /**
     * Works on raw bytes rather than a String, so a heartbeat response comes back as the same
     * array that was passed in.
     */
    fun decipher(endpoint: SelrofenRestEndpoint, cipherText: ByteArray): ByteArray {
        when (endpoint) {
            // Heartbeat payloads are received unciphered
            SelrofenRestEndpoint.CHECK_HEARTBEAT -> return cipherText
            SelrofenRestEndpoint.GET_OPEN_ID_CONNECT_INFO -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.PROVISION_SSO_USER -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.CREATE_ACCOUNT -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.ADD_DEVICE -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.RESET_ACCOUNT -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.CHECK_ACCOUNT -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.CREATE_PRO_NETWORK -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.IS_EMAIL_VERIFIED -> return decipherRegistration(cipherText)
            SelrofenRestEndpoint.ATO_UPDATE -> return decipherRegistration(cipherText)
            else -> return decipherSession(cipherText)
        }
    }

}
