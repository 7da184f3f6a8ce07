/*
 * Implements SessionCacheHelper over one string entry in a private SharedPreferences file. Saving
 * stores the bytes Base64-encoded without line wraps, reading decodes them back, and clearing
 * removes the entry. Writes use commit, so each has finished before the call returns.
 */
package com.selrofen.util

import android.content.Context
import android.util.Base64
import timber.log.Timber

/**
 * Keeps the encrypted session keys in a private preferences file, Base64-encoded.
 */
class SelrofenSessionCacheHelper(context: Context) : SessionCacheHelper {
    private val preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

    /**
     * An entry that is stored but empty also counts as no cache.
     */
    override fun areKeysCached(): Boolean = !preferences.getString(KEY_CACHED_KEYS, null).isNullOrEmpty()

    override fun retrieveCachedKeys(): ByteArray {
        val encoded = preferences.getString(KEY_CACHED_KEYS, null) ?: return ByteArray(0)
        // Text that does not decode is logged and treated like a missing cache: an empty array.
        return try {
            Base64.decode(encoded, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Unreadable cached session keys")
            ByteArray(0)
        }
    }

    override fun saveCachedKeys(encryptedKeys: ByteArray) {
        preferences.edit().putString(KEY_CACHED_KEYS, Base64.encodeToString(encryptedKeys, Base64.NO_WRAP)).commit()
    }

    override fun clearCachedKeys() {
        preferences.edit().remove(KEY_CACHED_KEYS).commit()
    }

    companion object {
        private const val PREFS_FILE = "selrofenSessionCache"
        private const val KEY_CACHED_KEYS = "cachedSessionKeys"
    }
}
