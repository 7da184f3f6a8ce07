/*
 * Stores and reads key pairs in the Selrofen_KeyPair table of a SQLCipher database, turning rows
 * into SelrofenKeyPair objects with a private Cursor extension and turning objects back into
 * ContentValues for writes. Rows are picked out by identifier, by the isFallback flag, and by
 * expireTime, where zero means the row has not yet been marked to expire. Keys move from saved, to
 * marked with an expiry time by expireKeyPairs, to removed by deleteExpiredKeyPairs once that time
 * is below a given cutoff. On its normal path, each query method closes its own cursor before
 * returning.
 */
package com.selrofen.repository

import android.content.ContentValues
import com.lanbetro.selrofen.SelrofenKeyPair
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

class SelrofenKeyPairRepositoryImpl(private val db: SQLiteDatabase) : SelrofenKeyPairRepository {
    override fun getKeyPairWithIdentifier(identifier: Long): SelrofenKeyPair? {
        Timber.d("Fetching KeyPair with identifier $identifier")
        var keyPair: SelrofenKeyPair? = null
        // The filter matches a single identifier, so the DESC order matters only if several rows
        // share it, and then only the first row returned is read.
        val value = db.query(
                "Selrofen_KeyPair",
                null,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " = ?",
                arrayOf(identifier.toString()),
                null,
                null,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " DESC"
        )
        Timber.d("Found ${value.count} keys for identifier $identifier")
        // On an empty cursor moveToFirst is false, so keyPair stays null and the method returns
        // null after logging an error.
        if (value.moveToFirst()) {
            keyPair = value.toSelrofenKeyPair()
            Timber.d("Found KeyPair: $keyPair")
        } else {
            Timber.e("Unable to find keypair $identifier in database")
        }
        // The cursor is closed before returning, because the SelrofenKeyPair holds its own values
        // read from the row.
        value.close()
        return keyPair
    }

    override fun getFallbackKey(): SelrofenKeyPair? {
        var keyPair: SelrofenKeyPair? = null

        // Only fallback rows not yet marked to expire qualify, and the ascending order makes the
        // lowest identifier win. For example, with unmarked fallbacks 3 and 7, the key with
        // identifier 3 is returned.
        val value = db.query(
                "Selrofen_KeyPair",
                null,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_isFallback + " = 1 AND " + SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime + " = 0",
                null,
                null,
                null,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " ASC"
        )
        Timber.d("Found ${value.count} fallback KeyPairs")
        // When nothing matches, null is returned without an error log, unlike
        // getKeyPairWithIdentifier.
        if (value.moveToFirst()) {
            keyPair = value.toSelrofenKeyPair()
            Timber.d("Current fallback: $keyPair")
        }
        value.close()
        return keyPair
    }

    override fun getAllFallbackKeys(): List<SelrofenKeyPair> {
        val fallbacks = mutableListOf<SelrofenKeyPair>()

        // Unlike getFallbackKey, this also returns fallback rows that already carry an expiry
        // time. With no fallbacks at all, the result is an empty list.
        val value = db.query(
                "Selrofen_KeyPair",
                null,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_isFallback + " = 1",
                null,
                null,
                null,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " ASC"
        )
        Timber.d("Found ${value.count} fallback KeyPairs")
        if (value.moveToFirst()) {
            do {
                val keyPair = value.toSelrofenKeyPair()
                fallbacks.add(keyPair)
                // Any expiration above zero is logged as expired, even though the row stays in the
                // table until deleteExpiredKeyPairs removes it.
                Timber.d("Found ${if (keyPair.expiration > 0) "expired" else "non-expired"} KeyPair: ${keyPair.identifier}")
            } while (value.moveToNext())
        }
        value.close()
        return fallbacks
    }

    override fun getAllKeys(): Flowable<SelrofenKeyPair> {
        // The query runs inside the subscribe callback, so it runs again for each subscriber, on
        // that subscriber's thread. BUFFER queues every emitted row if downstream is slower.
        return Flowable.create(FlowableOnSubscribe<SelrofenKeyPair> {
            val cursor = db.query(
                    "Selrofen_KeyPair",
                    null,
                    null,
                    null,
                    null,
                    null,
                    SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " DESC"
            )
            Timber.d("Found ${cursor.count} KeyPairs")
            if (cursor.moveToFirst()) {
                do {
                    val keyPair = cursor.toSelrofenKeyPair()
                    it.onNext(keyPair)
                } while (cursor.moveToNext())
            }
            // The cursor is closed before onComplete, so subscribers only ever receive key pairs
            // already read out of the cursor.
            cursor.close()
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    override fun getValidKeyPairCount(): Int {
        // Only the identifier column is fetched because only the row count is used. Valid here
        // means a non-fallback row with expireTime 0.
        val cursor = db.query(
                "Selrofen_KeyPair",
                arrayOf(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier),
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_isFallback + " = 0 AND " + SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime + " = 0",
                null,
                null,
                null,
                null
        )
        val count = cursor.count
        cursor.close()
        Timber.d("Found $count valid keys in the database")
        return count
    }

    override fun saveKeyPair(keyPair: SelrofenKeyPair): Boolean {
        val values = keyPair.toContentValues()
        // The method tries an update by identifier first and inserts only when no row matched.
        // CONFLICT_REPLACE makes the insert replace a clashing row instead of failing.
        // insertWithOnConflict returns -1 on failure, so "> 0" yields false then.
        var result = db.update(
                "Selrofen_KeyPair",
                values,
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " = ?",
                arrayOf(keyPair.identifier.toString())
        ) > 0
        if (!result) {
            result = db.insertWithOnConflict(
                    "Selrofen_KeyPair",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
            ) > 0
        }
        return result
    }

    override fun expireKeyPairs(identifier: Long, expirationTime: Long, fallback: Boolean): Int {
        // The query selects rows of the same fallback kind with an identifier strictly below the
        // given one that are not yet marked. Example: for identifier 10 with fallback false and
        // unmarked rows 8, 9 and 10, rows 8 and 9 get the new expireTime and row 10 is left alone.
        // Rows already marked keep their earlier time.
        val cursor = db.query(
                "Selrofen_KeyPair",
                arrayOf(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier),
                SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_isFallback + " = " + (if (fallback) "1" else "0") + " AND " +
                        "(" + SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " < ?) AND " +
                        "(" + SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime + " == 0)",
                arrayOf(identifier.toString()),
                null,
                null,
                null
        )
        var count = 0
        // A fresh cursor sits before the first row, so moveToNext visits every row. Each update
        // targets a single identifier, and count adds up the rows that were actually changed.
        while (cursor.moveToNext()) {
            val currentId = cursor.getLong(cursor.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier))
            Timber.d("Marking skipped keypair $currentId to expire at $expirationTime")
            val values = ContentValues().apply {
                put(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime, expirationTime)
            }
            val updated = db.update(
                    "Selrofen_KeyPair",
                    values,
                    SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " = ?",
                    arrayOf(currentId.toString())
            )
            count += updated
        }
        cursor.close()
        Timber.d("Marked $count keys for expiration")
        return count
    }

    override fun deleteExpiredKeyPairs(expirationTime: Long): Int {
        // Only rows already marked, with a nonzero expireTime, are considered, and the comparison
        // is strict. Example: with cutoff 1000, rows with expireTime 0 or 1000 stay and a row with
        // 999 is deleted.
        val cursor = db.query(
                "Selrofen_KeyPair",
                arrayOf(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier),
                "(${SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime} != 0) AND (${SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime} < ?)",
                arrayOf(expirationTime.toString()),
                null,
                null,
                null
        )
        var count = 0
        // Rows are deleted one identifier at a time while the cursor is still open, and the return
        // value sums what delete reports.
        while (cursor.moveToNext()) {
            val currentId = cursor.getLong(cursor.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier))
            Timber.d("Deleting expired keypair $currentId")
            val deleted = db.delete(
                    "Selrofen_KeyPair",
                    SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier + " = ?",
                    arrayOf(currentId.toString())
            )
            count += deleted
        }
        cursor.close()
        Timber.d("Deleted $count expired keys")
        return count
    }


    /**
     * Columns are looked up by name, so the cursor must include all five. Only the queries here
     * with a null projection, meaning all columns, are passed to this method. The fallback flag is
     * true only when the stored integer is exactly 1.
     */
    private fun Cursor.toSelrofenKeyPair(): SelrofenKeyPair {
        return SelrofenKeyPair(
                this.getLong(this.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier)),
                this.getLong(this.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime)),
                this.getInt(this.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_isFallback)) == 1,
                this.getBlob(this.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_publicKeySecure)),
                this.getBlob(this.getColumnIndex(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_privateKeySecure))
        )
    }

    private fun SelrofenKeyPair.toContentValues(): ContentValues
    = ContentValues().apply {
        put(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_identifier, this@toContentValues.identifier)
        put(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_expireTime, this@toContentValues.expiration)
        // A true flag must be stored so that it reads back as 1, or toSelrofenKeyPair and the
        // "isFallback = 1" filters will treat the row as a non-fallback key.
        put(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_isFallback, this@toContentValues.fallback)
        put(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_publicKeySecure, this@toContentValues.publicKeyEncrypted)
        put(SelrofenKeyPairRepository.SelrofenKeyPairSchema.KEY_privateKeySecure, this@toContentValues.privateKeyEncrypted)
        Timber.d("Converted KeyPair to ContentValues: $this")
    }
}
