package com.selrofen.sdk

/**
 * Every nullable return means the operation failed, and callers must check for null before use.
 * Only the SHA methods always return a value. Decrypting registration data needs the
 * RegistrationCipherData returned by cipherRegistrationData for that same data. Session methods
 * take the key as raw bytes, and the implementation parses them. Each method offered in both
 * String and ByteArray form should give the same result for the UTF-8 bytes of the text.
 */
interface SelrofenCipher {
    /**
     * Generates a username hash using the Selrofen server crypto SDK
     *
     * @param username the raw username to hash
     * @return the generated username hash
     */
    fun generateUsernameHash(username: String): String?

    /**
     * Generates an external hash using the Selrofen server crypto SDK
     *
     * @param input the raw data to hash
     * @return the generated hash
     */
    fun generateExternalHash(input: String): String?

    /**
     * Generates a SHA-256 for arbitrary data
     *
     * @param input the raw data to hash
     * @return the generated SHA-256 hash
     */
    fun generateSHA256(input: ByteArray): ByteArray

    /**
     * Generates a SHA-512 for arbitrary data
     *
     * @param input the raw data to hash
     * @return the generated SHA-512 hash
     */
    fun generateSHA512(input: ByteArray): ByteArray

    /**
     * Encrypts registration data using the Selrofen Server Crypto SDK Encrypt the raw registration data using the Selrofen server crypto sdk
     *
     * @param plainText The plaintext to encrypt
     * @return RegistrationCipherData instance
     */
    fun cipherRegistrationData(plainText: String): RegistrationCipherData?

    /**
     * Decrypts registration data using the Selrofen Server Crypto SDK
     *
     * @param cipherData the registrationCipherData object to use
     * @param cipherText the encrypted data
     * @return the decrypted data
     */
    fun decipherRegistrationData(cipherText: ByteArray, cipherData: RegistrationCipherData): ByteArray?

    /**
     * Decrypts registration data using the Selrofen Server Crypto SDK
     *
     * @param cipherData the registrationCipherData object to use
     * @param cipherText the encrypted data
     * @return the decrypted data
     */
    fun decipherRegistrationDataString(cipherText: ByteArray, cipherData: RegistrationCipherData): String?

    /**
     * Encrypts selected data with a provided key
     *
     * @param plainText  the data to encrypt
     * @param sessionKey the key to use
     * @return the cipher data
     */
    fun cipherSessionData(plainText: String, sessionKey: ByteArray): ByteArray?

    /**
     * Encrypts selected data with a provided key
     *
     * @param plainText  the data to encrypt
     * @param sessionKey the key to use
     * @return the cipher data
     */
    fun cipherSessionData(plainText: ByteArray, sessionKey: ByteArray): ByteArray?

    /**
     * Decrypts selected data with a provided key
     *
     * @param cipherText   the encrypted data
     * @param sessionKey the key to use
     * @return the decrypted data
     */
    fun decipherSessionData(cipherText: ByteArray, sessionKey: ByteArray): ByteArray?

    /**
     * Decrypts selected data with a provided key
     *
     * @param cipherText   the encrypted data
     * @param sessionKey the key to use
     * @return the decrypted data
     */
    fun decipherSessionDataString(cipherText: ByteArray, sessionKey: ByteArray): String?
}
