package com.lanbetro.selrofen

import java.util.concurrent.TimeUnit

import org.json.JSONException
import timber.log.Timber

/**
 * Overrides of consumeKeyPair inherit the false default for sawDecryptionError, since Kotlin
 * forbids redeclaring defaults there.
 */
interface SelrofenKeyPairFactory {
  /**
   * Companion state is shared by every implementation, so an override set here applies
   * process-wide.
   */
  companion object {
    /**
     * Stays null until assigned, and each assignment, null included, is logged as a warning.
     */
    var keyExpirationTimeNormal: Long? = null
      set(value) {
        field = value
        // Logs the stored value, which may be null when an override is cleared.
        Timber.w("Updated normal key expiration override to $field")
      }

    var keyExpirationTimeSkipped: Long? = null
      set(value) {
        field = value
        Timber.w("Updated skipped key expiration override to $field")
      }

    const val DEFAULT_KEY_ID: Long = 100000

    /**
     * Both defaults are one day expressed in seconds, which is 86,400.
     */
    val KEY_EXPIRATION_TIME_NORMAL: Long = TimeUnit.DAYS.toSeconds(1)
    val KEY_EXPIRATION_TIME_SKIPPED: Long = TimeUnit.DAYS.toSeconds(1)
  }


  /**
   * Get the KeyPair for the given Key Identifier, it will be from either from `previous key pair` or `new key pair`
   *
   * @param identifier key identifier.
   * @return KeyPair SelrofenKeyPair object containing ID, Private Key and Public Key.
   */
  fun retrieveKeyPair(identifier: Long): SelrofenKeyPair?

  /**
   * Acknowledges a key being used. This will set the `expiration` field on the key, beginning a countdown until it should be removed from the DB.
   * @param keyPair
   * @param sawDecryptionError True when you are consuming a key because you *saw* app-level (message Decryption) error when using said key.
   * false otherwise (if you user, for example, does not decrypt this kind of messages, like a tick).
   */
  fun consumeKeyPair(keyPair: SelrofenKeyPair, sawDecryptionError: Boolean = false)

  /**
   * Generate X new key pairs and a new current key pair.
   *
   * @param count Number of key pairs to be generated.
   */
  @Throws(JSONException::class)
  fun rotateKeyPairs(count: Int)

  /**
   * Delete all keys from the DB that were flagged for removal before the current time.
   */
  fun deleteExpiredKeys()

  /**
   * Grabs the most current fallback keys and flag them for deletion if there are > 1, leaving just the newest generated
   * fallback key.
   */
  fun expireOldKeys()

  /**
   * Attempts to fetch the most current fallback key. If it does not exist or is expired, it will generate a new fallback key and return it.
   *
   * @return list contain the newest fallback key.
   */
  fun getActiveFallbackKeys(): List<SelrofenKeyPair>

  /**
   * Generates a new fallback key if one is not found or if the latest fallback key is flagged for removal.
   */
  fun checkFallbackExistence()


}
