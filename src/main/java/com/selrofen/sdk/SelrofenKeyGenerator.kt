package com.selrofen.sdk

import com.selrofen.crypto.Cipher
import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.Context
import com.selrofen.crypto.EphemeralKeypair

/**
 * A null return means no key could be produced. Without a cipher argument, random keys default to
 * AES-256-GCM.
 */
interface SelrofenKeyGenerator {
    /**
     * Generates an ephemeral key pair
     *
     * @param context an active Crypto Context
     * @param id the network ID of the device
     * @return the ephemeral key pair
     */
    fun generateEphemeralKeyPair(context: Context, id: Long): EphemeralKeypair?

    /**
     * Generates a random session key
     *
     * @param cipher an optional cipher to use
     * @return the generated session key
     */
    fun generateRandomCipherKey(cipher: Cipher = Cipher.aes256Gcm()): CipherKey?
}
