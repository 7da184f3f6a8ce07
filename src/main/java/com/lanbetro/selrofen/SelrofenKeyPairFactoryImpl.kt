package com.lanbetro.selrofen

import com.lanbetro.SelrofenCore
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.NetworkClient
import com.selrofen.repository.SelrofenKeyPairRepository
import com.selrofen.session.Session
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.logNetworkError
import com.selrofen.utils.Base64Utils
import java.math.BigInteger
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class SelrofenKeyPairFactoryImpl(
    private val session: Session,
    private val clock: SelrofenAppClock,
    private val networkClient: NetworkClient,
    private val keyRepository: SelrofenKeyPairRepository
) : SelrofenKeyPairFactory {

	/**
	 * Set when the fallback key is missing, when a decryption error is seen, or when an unused
	 * fallback key is consumed. It is cleared only after a rotation uploads a new fallback.
	 */
	private var hasUsedFallback = false
	/**
	 * Makes rotateKeyPairs return at once while a rotation is already running.
	 */
	private var keyOperationInProgress = false

	/**
	 * Checks if the current fallback key is null, and sets hasUsedFallback accordingly.
	 * A missing fallback key is reported as an error.
	 */
	@Synchronized
	override fun checkFallbackExistence() {
		if (keyRepository.getFallbackKey() == null) {
			Timber.e("Unable to find current fallback key, marking hasUsedFallback=true")
			SelrofenBugReporter.report(Exception("Fallback key is missing"), Severity.ERROR)
			hasUsedFallback = true
		}
	}

	/**
	 * An expiration of 0 means no expiry time has been scheduled yet.
	 */
	override fun getActiveFallbackKeys(): List<SelrofenKeyPair> =
		keyRepository.getAllFallbackKeys().filter { it.expiration == 0L }

	override fun retrieveKeyPair(identifier: Long): SelrofenKeyPair? {
		return keyRepository.getKeyPairWithIdentifier(identifier)
	}

	@Synchronized
	override fun consumeKeyPair(keyPair: SelrofenKeyPair, sawDecryptionError: Boolean) {
		// Check for decryption from key
		if (sawDecryptionError) {
			Timber.i("Marking fallback as used because there was a decryption error on KeyPair ${keyPair.identifier}")
			hasUsedFallback = true
		}

		// Check for unused fallback keys and non-fallback keys
		if (keyPair.fallback && keyPair.expiration == 0L) {
			Timber.i("Consuming unused fallback KeyPair with identifier ${keyPair.identifier}")
			hasUsedFallback = true
		} else if (!keyPair.fallback) {
			Timber.i("Consuming ${if (keyPair.isExpired) "used" else "unused"} non-fallback KeyPair with identifier ${keyPair.identifier}")

			// With the updated logic, the expiration is only set if the key is not expired yet or would expire later
			if(SelrofenCore.useUpdatedKeyPairLogic) {
				val updatedExpiration = clock.getCurrentTime() + keyExpirationTimeNormal
				// Sets the expiration when the key is not yet expired, or when its scheduled
				// expiry is later than now plus the normal time. A key that is already expired is
				// never given a later expiry.
				if (!keyPair.isExpired || keyPair.expiration > updatedExpiration) {
					Timber.i("Updating keypair ${keyPair.identifier} expiration from ${keyPair.expiration} to $updatedExpiration")
					keyPair.expiration = updatedExpiration
					val success = keyRepository.saveKeyPair(keyPair)
					Timber.i("${if(!success) "Failed to updated non-fallback key" else "Successfully updated non-fallback key"} " +
							"with identifier ${keyPair.identifier}")
				}
			} else {
				keyPair.expiration = clock.getCurrentTime() + keyExpirationTimeNormal
				val success = keyRepository.saveKeyPair(keyPair)
				Timber.i("${if(!success) "Failed to update non-fallback key" else "Successfully updated non-fallback key"} " +
						"with identifier ${keyPair.identifier}")
			}
		}

		// Update account highECID if needed
		if (keyPair.identifier > session.account.getHighECID()) {
			Timber.i("Updating account highECID to ${keyPair.identifier}")
			session.account.setHighECID(keyPair.identifier)
		}
	}

	/**
	 * Rotates keys. If [count] is 0, a default batch of keys is generated only when the
	 * fallback key was used or the database holds too few valid keys. Otherwise [count]
	 * keys are generated, capped at the maximum batch size.
	 */
	@Synchronized
	override fun rotateKeyPairs(count: Int) {
		if (keyOperationInProgress) {
			return
		}
		keyOperationInProgress = true
		try {

		Timber.i("Rotating KeyPairs with expected count of $count")

		var rotateCount = count
		// With a count of 0, the rotation runs only if it has to. A negative count is passed on,
		// and createKeys skips generation for it.
		if (count == 0) {
			// Check if fallback key has been used or database isn't filled
			if (hasUsedFallback || keyRepository.getValidKeyPairCount() <= 1) {
				Timber.i("${if (hasUsedFallback) "Used fallback key" else "Database needs to be replenished"}, setting rotation count to $BATCH_SIZE_DEFAULT")
				rotateCount = BATCH_SIZE_DEFAULT
			} else {
				// Skips if there are enough keys and if no fallback keys have been used
				Timber.i("Skipping rotation because there are enough keys in the database")
				keyOperationInProgress = false
				return
			}
		}

		// This checks the caller's count. The default of 20 is already below the cap.
		if (count > BATCH_SIZE_MAX) {
			Timber.i("Rotation count of $count is too large. Resetting count to $BATCH_SIZE_MAX")
			rotateCount = BATCH_SIZE_MAX;
		}

		// Fetch old fallback key in case we need to expire it
		val oldFallbackKey = keyRepository.getFallbackKey()

		// Create and submit the new keys
		val receipt = createKeys(rotateCount, hasUsedFallback)
		Timber.i("${if (receipt != null) "Successfully created new batch of keys" else "Failed to create new batch of keys"}")
		if (receipt != null) {
			val submitSuccess = uploadKeys(receipt.serverJson)
			Timber.i("${if (submitSuccess) "Successfully uploaded" else "Failed to upload"} keys")

			// After a failed upload the flag stays set, so the next rotation generates a fallback
			// again.
			if (submitSuccess && hasUsedFallback) {
				if (oldFallbackKey != null) {
					// Find new fallback key
					val newFallbackKey = try {
						// first() throws when the batch has no fallback key. That case becomes
						// null here.
						receipt.generatedKeys.first { mKeyPair -> mKeyPair.fallback }
					} catch (ignored: Exception) {
						null
					}
					if (newFallbackKey != null) {
						Timber.i("Expiring existing fallback keys with identifier older than ${newFallbackKey.identifier}")
						// The new fallback's identifier is the cutoff. Older fallback keys are set
						// to expire after the normal time.
						val changedRowCount = keyRepository.expireKeyPairs(
							newFallbackKey.identifier,
							clock.getCurrentTime() + keyExpirationTimeNormal,
							true
						)
						Timber.i(if (changedRowCount > 0) "Successfully expired $changedRowCount fallback key(s)" else "Failed to expire fallback key(s)")
					}
				}

				hasUsedFallback = false
			}
		}
		Timber.i("Finished key rotation")
		} finally {
			keyOperationInProgress = false
		}
	}

	/**
	 * Marks all keys with identifiers lower than the account's highECID as expiring
	 * after the skipped-key expiration time.
	 */
	override fun expireOldKeys() {
		val expirationTime = clock.getCurrentTime() + keyExpirationTimeSkipped
		Timber.i("Marked ${keyRepository.expireKeyPairs(session.account.getHighECID(), expirationTime)} keys older than " +
				"ID ${session.account.getHighECID()} as expiring at $expirationTime")
	}

	override fun deleteExpiredKeys() {
		Timber.i("Deleted ${keyRepository.deleteExpiredKeyPairs(clock.getCurrentTime())} expired keys older than ${clock.getCurrentTime()}")
	}

	/**
	 * Creates the given amount of keys. The first key is the fallback when [generateFallback]
	 * is set. If count is not positive then keys will not be generated&saved.
	 */
	private fun createKeys(count: Int, generateFallback: Boolean): SelrofenKeygenReceipt? {
		if (count <= 0) {
			// If count is less than one, the rotation is skipping keygen
			return null
		}

		// generateECKeys sets this status to -1 on any failure.
		val status = SelrofenStatus(1)
		val receipt = generateECKeys(session.account.lastApid, count, generateFallback, status)

		// If key generation failed, return null
		if (receipt == null || status.isError) {
			Timber.i("Failed to generate keys: Status ${status.value}")
			return null
		}

		for (keyPair in receipt.generatedKeys) {
			if (keyPair.fallback)
				Timber.i("Generated new fallback key with identifier ${keyPair.identifier}")

			Timber.i("Saving new key with identifier ${keyPair.identifier}")
			val saveSuccess = keyRepository.saveKeyPair(keyPair)
			Timber.i("${if (saveSuccess) "Successfully saved key" else "Failed to save key"} with identifier ${keyPair.identifier}")
		}

		// Save last APID
		val currentLastApid = session.account.getLastApid()
		Timber.i("Setting account apid to ${currentLastApid + count}")
		session.account.setLastApid(currentLastApid + count)
		session.account.save()

		return receipt
	}

	/**
	 * Uploads given keys. Tries to upload keys up to 6 times before giving up.
	 */
	private fun uploadKeys(serverKeyJson: String): Boolean {
		var callSuccess: Boolean
		var attemptCount = 0
		var response: Response? = null

		// The loop stops once an HTTP success arrives, even if the body rejects the keys.
		// Otherwise it runs until attemptCount exceeds 5, which allows 6 attempts in total.
		do {
			attemptCount++
			try {
				// Send the keys and check the response
				response = networkClient.performRequest("rotateKey.php", session.appID, serverKeyJson)
				val responseBody = response.body()
				if (response.isSuccessful) {
					// Upload succeeds only if the body is exactly the single byte '0'. Reading
					// bytes() also consumes the body.
					callSuccess = responseBody!!.bytes().let { bytes -> bytes.size == 1 && bytes[0] == '0'.toByte() }
				} else {
					callSuccess = false
					responseBody?.close()
				}
			} catch (e: Exception) {
				callSuccess = false
				e.logNetworkError()
			}
		} while ((response == null || !response.isSuccessful) && attemptCount <= RETRY_MAX_ATTEMPTS)
		return callSuccess
	}

	/**
	 * Generates EC Keys. Each key in the batch consists of a KeyID (APID) that identifies
	 * the key and its locally encrypted public and private keys. The first key in the batch
	 * is designated as the fallback when [generateFallback] is set.
	 *
	 * @param currentKeyID the known apid, for the last locally stored key
	 * @param batchSize the number of keys to generate
	 * @param generateFallback True if the first key in batch should be a fallback.
	 * @return a [SelrofenKeygenReceipt] that contains the new generated keys,
	 * the server key payload, the last APID of the batch,
	 * and a flag that indicates whether the first key in the batch is a fallback,
	 * or null if generation failed.
	 */
	private fun generateECKeys(currentKeyID: Long, batchSize: Int, generateFallback: Boolean, status: SelrofenStatus): SelrofenKeygenReceipt? {
		// Build server JSON
		Timber.d("Starting key gen of $batchSize keys with current ID $currentKeyID")

		val serverJSON = JSONObject()
		serverJSON.put("uname", session.usernameHash)
		serverJSON.put("appid", session.appID)
		serverJSON.put("devid", session.deviceID)
		serverJSON.put("ctr", session.sessionID)
		serverJSON.put("fallback", if (generateFallback) 1 else 0)

		val serverECCKeys = JSONArray()
		val generatedKeys = ArrayList<SelrofenKeyPair>()

		// Build the key pairs and serverJson.ECCKey payload
		var apid = currentKeyID + 1
		// The IDs are consecutive and inclusive. A currentKeyID of 40 with a batchSize of 3 gives
		// IDs 41, 42 and 43.
		val lastApid = currentKeyID + batchSize
		while (apid <= lastApid) {
			val cryptoContext = session.cryptoContext
			val ephemeralKeypair = cryptoContext.ephemeralKeypairGen(BigInteger.valueOf(apid))

			// If we failed to generate a keypair, leave our safety loop
			if (ephemeralKeypair == null) {
				Timber.e("Unable to generate keypair with id $apid")
				status.updateValue(-1)
				return null
			}

			// Cipher public and private keys locally
			val ecKey = ephemeralKeypair.ecKey
			val pubKeyCipherResult = cryptoContext.cipherLocal(ecKey.pubData)
			val ciphredPubKey = pubKeyCipherResult!!.serialize()
			val priKeyCipherResult = cryptoContext.cipherLocal(ecKey.priData)
			val ciphredPriKey = priKeyCipherResult!!.serialize()

			// Add to keygen receipt array
			generatedKeys.add(SelrofenKeyPair(apid, 0, false, ciphredPubKey, ciphredPriKey))

			// Add the key to the payload
			val eccKeyJSON = JSONObject()
			eccKeyJSON.put("eccid", apid)
			val pubKeyBase64 = Base64Utils.toBase64String(ecKey.pubData)
			eccKeyJSON.put("eccpub", pubKeyBase64)
			val signatureBase64 = Base64Utils.toBase64String(ephemeralKeypair.signature.serialize())
			eccKeyJSON.put("eccsig", signatureBase64)
			serverECCKeys.put(eccKeyJSON)
			apid++
		}
		serverJSON.put("keys", serverECCKeys)

		// Indicate if generated keys had a fallback
		if (generateFallback) {
			// The list is non-empty here because createKeys rejects counts below 1. The server
			// learns of the fallback only through the "fallback" field.
			generatedKeys[0].fallback = true
		}

		// Encrypt the server json with the session key
		val serverKeyJSON = SelrofenCore.coreContext.cipher.cipherSessionData(serverJSON.toString(), session.sessionKey)
		val base64ServerKeyJSON = if (serverKeyJSON != null) Base64Utils.toBase64String(serverKeyJSON) else null

		// Without the encrypted server key json, the receipt can't be created
		if (base64ServerKeyJSON == null) {
			Timber.e("Unable to encrypt server json")
			status.updateValue(-1)
			return null
		}

		Timber.d("Generated ${generatedKeys.size} keys")

		// Return the keys along with the server payload
		return SelrofenKeygenReceipt(
			generatedKeys.toTypedArray(),
			base64ServerKeyJSON,
			generatedKeys.last().identifier,
			generateFallback
		)
	}

	/**
	 * The configurable value on SelrofenKeyPairFactory is used when it is set. The constant is used
	 * otherwise.
	 */
	private val keyExpirationTimeNormal: Long
		get() = SelrofenKeyPairFactory.keyExpirationTimeNormal ?: SelrofenKeyPairFactory.KEY_EXPIRATION_TIME_NORMAL

	private val keyExpirationTimeSkipped: Long
		get() = SelrofenKeyPairFactory.keyExpirationTimeSkipped ?: SelrofenKeyPairFactory.KEY_EXPIRATION_TIME_SKIPPED

	companion object {
		private const val BATCH_SIZE_DEFAULT = 20
		private const val BATCH_SIZE_MAX    = 100
		/**
		 * This counts retries, so one first attempt plus five retries are made.
		 */
		private const val RETRY_MAX_ATTEMPTS = 5
	}
}
