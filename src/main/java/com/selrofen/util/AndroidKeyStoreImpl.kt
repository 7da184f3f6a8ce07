/*
 * Wraps the Android keystore to create, check and delete AES-256 GCM keys by alias, and to encrypt
 * and decrypt byte arrays with them. Each key and crypto method first checks the API level and,
 * where needed, that the alias exists. Failures are logged, sent to the bug reporter and returned
 * as false or an empty array instead of being thrown. Encrypted output is a self-describing blob
 * built by constructData and split again by deconstructData, so decryptData needs only the alias
 * and that blob. A key must be created under an alias before anything is encrypted with it.
 */
package com.selrofen.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import timber.log.Timber

/**
 * Implementation for "AndroidKeyStore" method of encrypting data.
 * Can create, delete and check keys in the AndroidKeyStore
 * Can encrypt and decrypt data using key
 * No synchronization is done between threads
 */
class AndroidKeyStoreImpl(private val context: Context, private val keystore: KeyStore = KeyStore.getInstance(KEYSTORE_TYPE).apply {
    /**
     * The keystore must be loaded before any alias or entry lookup. Passing null loads it without
     * a stream or password.
     */
    load(null)
}) : AndroidKeyStore {

    companion object {
        private const val KEYSTORE_TYPE = "AndroidKeyStore"
        private const val AES_GCM_NOPADDING = "AES/GCM/NoPadding"
    }

    init {
        // StrongBox support is only logged here. The keys generated below do not request it.
        val hasStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        Timber.i("Initializing AndroidKeyStore implementation. Supported: ${supported()}, hasStrongBox: $hasStrongBox")
    }

    // Below API 23 the key and crypto methods return false or an empty array without touching the
    // keystore.
    private fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    override fun createLoginKey(keyAlias: String): Boolean {
        if (!supported()) {
            return false
        }

        return try {
            // An existing alias is never overwritten, so the existing key and any data encrypted
            // with it stay usable after a repeated call.
            if (hasKey(keyAlias)) {
                Timber.e("Unable to create key $keyAlias because it already exists")
                false
            } else {
                val keyGenParameterSpec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)

                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).apply {
                    init(keyGenParameterSpec.build())
                    generateKey()
                }

                Timber.i("Successfully generated new login key")
                true
            }
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            false
        }
    }

    override fun hasKey(keyAlias: String): Boolean {
        if (!supported()) {
            return false
        }

        return try {
            keystore.containsAlias(keyAlias)
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            false
        }
    }

    override fun deleteKey(keyAlias: String): Boolean {
        if (!supported()) {
            return false
        }

        return try {
            // Return early without error if there is no key
            if (!hasKey(keyAlias)) {
                // This return leaves the whole function, so a missing key counts as a successful
                // delete.
                return true;
            }

            keystore.deleteEntry(keyAlias)
            true
        } catch (e: Exception) {
            Timber.e("Unable to delete key $keyAlias")
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            false
        }
    }

    override fun encryptData(keyAlias: String, data: ByteArray): ByteArray {
        if (!supported()) {
            return ByteArray(0)
        }

        if (!hasKey(keyAlias)) {
            Timber.e("Unable to encrypt data, key does not exist")
            return ByteArray(0)
        }

        return try {
            val entry = keystore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
            val cipher = Cipher.getInstance(AES_GCM_NOPADDING)
            // No IV is supplied, so the cipher generates one. It is read back from cipher.iv and
            // stored in the output, because decryption cannot work without it.
            cipher.init(Cipher.ENCRYPT_MODE, entry.secretKey)
            val encryptedData = cipher.doFinal(data)
            // GCM output is the plaintext plus the appended tag, so the difference is the tag size
            // in bytes. For example, 10 input bytes that come back as 26 give a tagLength of 16.
            val tagLength = encryptedData.size - data.size
            constructData(tagLength, cipher.iv, encryptedData)
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            ByteArray(0)
        }
    }

    override fun decryptData(keyAlias: String, data: ByteArray): ByteArray {
        if (!supported()) {
            return ByteArray(0)
        }

        if (!hasKey(keyAlias)) {
            Timber.e("Unable to decrypt data, key does not exist")
            return ByteArray(0)
        }

        return try {
            val (tagLength, iv, encryptedData) = deconstructData(data)
            val entry = keystore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
            val cipher = Cipher.getInstance(AES_GCM_NOPADDING)
            // GCMParameterSpec expects the tag length in bits, so a stored 16 becomes 128.
            val spec = GCMParameterSpec(8 * tagLength, iv)
            cipher.init(Cipher.DECRYPT_MODE, entry.secretKey, spec)
            cipher.doFinal(encryptedData)
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            ByteArray(0)
        }
    }

    override fun clear() {
        // Delete all keys
        keystore.aliases().iterator().forEach {
            Timber.d("Deleting key $it")
            // Unlike the other methods, clear has no API check and no catch, so errors propagate.
            // It removes every alias in this keystore.
            keystore.deleteEntry(it)
        }
    }

    private fun constructData(tagLength: Int, iv: ByteArray, data: ByteArray): ByteArray {
        // Each length is stored in a single byte, so it must fit in one. For a 12-byte IV and a
        // 16-byte tag, the layout is 16, 12, the 12 IV bytes, then the ciphertext with its tag.
        return byteArrayOf(tagLength.toByte(), iv.size.toByte()) + iv + data
    }

    private fun deconstructData(data: ByteArray): Triple<Int, ByteArray, ByteArray> {
        // Input shorter than its declared header throws here, and decryptData turns that into an
        // empty array.
        val tagLength = data[0].toInt()
        val ivLength = data[1].toInt()
        val iv = data.copyOfRange(2, 2 + ivLength)
        val encryptedData = data.copyOfRange(2 + ivLength, data.size)
        return Triple(tagLength, iv, encryptedData)
    }
}
