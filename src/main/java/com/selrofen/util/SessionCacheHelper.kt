package com.selrofen.util

/**
 * Keeps the session's storage keys, already encrypted with a key-store key, on disc so a later
 * start can log in again without the password.
 */
interface SessionCacheHelper {
    fun areKeysCached(): Boolean

    /** @return the encrypted keys, or an empty array when none are cached. */
    fun retrieveCachedKeys(): ByteArray

    fun saveCachedKeys(encryptedKeys: ByteArray)

    fun clearCachedKeys()
}
