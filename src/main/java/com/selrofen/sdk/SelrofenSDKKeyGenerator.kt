package com.selrofen.sdk

import com.selrofen.crypto.Cipher
import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.Context
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.EphemeralKeypair
import timber.log.Timber
import java.math.BigInteger

class SelrofenSDKKeyGenerator() : SelrofenKeyGenerator {
    init {
        Timber.d("Initializing SelrofenKeyGenerator")
    }

    /**
     * Generates a random session key
     *
     * @param cipher an optional cipher to use
     * @return the generated session key
     */
    override fun generateRandomCipherKey(cipher: Cipher): CipherKey? {
        // A null key is logged with the cipher ID so the failing cipher can be identified. The key
        // itself is never logged.
        val key = CryptoEngine.randomKey(cipher)
        if (key == null) {
            Timber.e("Unable to generate random key with cipher ID: ${cipher.cipherId}")
            return null
        }
        return key
    }

    /**
     * Generates an ephemeral key pair
     *
     * @param context an active Crypto Context
     * @param id the network ID of the device
     * @return the ephemeral key pair
     */
    override fun generateEphemeralKeyPair(context: Context, id: Long): EphemeralKeypair? {
        // Any Long, including a negative one, converts exactly to BigInteger. On failure the ID is
        // logged.
        val keypair = context.ephemeralKeypairGen(BigInteger.valueOf(id))
        if (keypair == null) {
            Timber.e("Unable to generate ephemeral keypair with ID: $id")
            return null
        }
        return keypair
    }
}
