package com.selrofen.repository

import com.lanbetro.selrofen.SelrofenKeyPair

import io.reactivex.rxjava3.core.Flowable

interface SelrofenKeyPairRepository {

    /**
     * Returns the number of valid (not expired) selrofen key pairs.
     */
    fun getValidKeyPairCount(): Int

    /**
     * Returns last key pair with the given identifier (hint)
     *
     * @return null value if there is no key pair in cache with given identifier
     */
    fun getKeyPairWithIdentifier(identifier: Long): SelrofenKeyPair?

    fun getFallbackKey(): SelrofenKeyPair?

    /**
     * Returns all fallback keys.
     */
    fun getAllFallbackKeys(): List<SelrofenKeyPair>

    /**
     * Stream of all key pairs
     */
    fun getAllKeys(): Flowable<SelrofenKeyPair>

    /**
     * Saves selrofen key pair in cache.
     *
     * @param keyPair a new key pair
     *
     * @return true if key has been saved
     */
    fun saveKeyPair(keyPair: SelrofenKeyPair): Boolean

    fun deleteExpiredKeyPairs(expirationTime: Long): Int

    /**
     * `fallback` defaults to false when the caller omits it.
     */
    fun expireKeyPairs(identifier: Long, expirationTime: Long, fallback: Boolean = false): Int

    companion object SelrofenKeyPairSchema {
        const val TABLE = "Selrofen_KeyPair"
        val KEY_identifier = "identifier"
        val KEY_isFallback = "isFallback"
        val KEY_expireTime = "expireTime"
        val KEY_publicKeySecure = "publicKeySecure"
        val KEY_privateKeySecure = "privateKeySecure"

        /**
         * `identifier` is UNIQUE, so the table holds at most one row per identifier. Both key
         * columns are stored as BLOBs.
         */
        val CREATE_TABLE =
                "CREATE TABLE $TABLE (" +
                "$KEY_identifier INTEGER UNIQUE, " +
                "$KEY_isFallback INTEGER, " +
                "$KEY_expireTime INTEGER, " +
                "$KEY_publicKeySecure BLOB, " +
                "$KEY_privateKeySecure BLOB" +
                ");"

        /**
         * The index covers only `identifier`, and its name is the table name joined to that column
         * name.
         */
        val CREATE_INDEX_IDENTIFIER_EXPIRETIME =
                "CREATE INDEX ${TABLE}_$KEY_identifier ON $TABLE ($KEY_identifier)"
    }
}
