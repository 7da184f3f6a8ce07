package com.selrofen.sdk

import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.Context
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.ECKey
import com.selrofen.crypto.Identity
import com.selrofen.crypto.IdentityType
import com.selrofen.utils.HexUtils

/**
 * Shorthands over the crypto library for data as the app stores it: serialised cipher results,
 * hex identifiers and raw key bytes. Every function returns null where the library does.
 */
object SelrofenCryptoExtensions {

    /**
     * Deciphers a serialised CipherResult made by cipherLocal.
     */
    @JvmStatic
    fun decipherLocal(context: Context, data: ByteArray?): ByteArray? {
        val result = CipherResult.fromBuffer(data) ?: return null
        return context.decipherLocal(result)
    }

    /**
     * Deciphers a serialised CipherResult made by cipherRemote (on any of the user's devices).
     */
    @JvmStatic
    fun decipherRemote(context: Context, data: ByteArray?): ByteArray? {
        val result = CipherResult.fromBuffer(data) ?: return null
        return context.decipherRemote(result)
    }

    /**
     * An unsigned identity from a hex identifier (a user or app id hash) and a public key.
     */
    @JvmStatic
    fun identityFromValues(type: IdentityType, identifier: String, key: ECKey): Identity? {
        return Identity.fromValues(type, HexUtils.fromHex(identifier), key, null)
    }

    /**
     * As above, with the public key as raw bytes.
     */
    @JvmStatic
    fun identityFromValues(type: IdentityType, identifier: String, key: ByteArray?): Identity? {
        val ecKey = ecKeyFromValues(key ?: return null, false) ?: return null
        return identityFromValues(type, identifier, ecKey)
    }

    /**
     * Imports an EC key from its public or private data.
     */
    @JvmStatic
    fun ecKeyFromValues(data: ByteArray, isPrivate: Boolean): ECKey? {
        return CryptoEngine.importEcKey(data, isPrivate)
    }
}

/**
 * See [SelrofenCryptoExtensions.identityFromValues].
 */
fun identityFromValues(type: IdentityType, identifier: String, key: ByteArray?): Identity? =
    SelrofenCryptoExtensions.identityFromValues(type, identifier, key)
