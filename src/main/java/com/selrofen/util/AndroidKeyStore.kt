package com.selrofen.util

/**
 * Keys kept in the platform key store, used to encrypt data (the cached login keys) at rest.
 */
interface AndroidKeyStore {
    fun createLoginKey(keyAlias: String): Boolean
    fun hasKey(keyAlias: String): Boolean
    fun deleteKey(keyAlias: String): Boolean
    fun encryptData(keyAlias: String, data: ByteArray): ByteArray
    fun decryptData(keyAlias: String, data: ByteArray): ByteArray
    /** Deletes every key. */
    fun clear()
}
