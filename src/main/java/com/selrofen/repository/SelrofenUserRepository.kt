/*
 * Stores and looks up users in the Selrofen_User table, with a cache keyed by server ID hash and
 * two side maps that turn usernames and user ID hashes into that key. Lookups by any of the three
 * keys go through getUsersByKey, which tries the cache first and falls back to a database query,
 * caching any row it finds. saveUser and deleteUser change the cache only when the user's own save
 * or delete reports success. Each method returns an RxJava Single or Flowable whose body runs on
 * subscription, not when the method is called, so @Synchronized locks only while the stream is
 * built. getAllUsers and getAllUserStubs read the table directly and never touch the cache.
 */
package com.selrofen.repository

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.cache.Cache
import com.selrofen.util.Optional

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import timber.log.Timber

class SelrofenUserRepository(
    private val database: SelrofenDBAdapter,
    private val cache: Cache<String, SelrofenUserInterface>
) : UserRepository {
    /**
     * Both maps point to the server ID hash, the cache's key, and are kept in step with the cache
     * by addUserToCache and removeFromCache.
     */
    private val usernameToServerIDHashMap = HashMap<String, String>(cache.size)
    private val userIDHashToServerIDHashMap = HashMap<String, String>(cache.size)

    /**
     * Chooses both which side map resolves an id and which column the database fallback matches
     * against.
     */
    private enum class UserKey {
        USERNAME,
        SERVER_ID_HASH,
        USER_ID_HASH
    }

    /**
     * Called after a database hit and after a successful save, so an existing entry with the same
     * server ID hash is overwritten.
     */
    @Synchronized
    private fun addUserToCache(user: SelrofenUserInterface) {
        Timber.d("Adding user ${user.userAlias} to cache")
        cache.set(user.serverIdHash, user)
        usernameToServerIDHashMap[user.userAlias] = user.serverIdHash
        userIDHashToServerIDHashMap[user.userIDHash] = user.serverIdHash
    }

    /**
     * Keys are read from the given object, so its alias and user ID hash must match those it was
     * cached under.
     */
    @Synchronized
    private fun removeFromCache(user: SelrofenUserInterface) {
        Timber.d("Removing user ${user.userAlias} from cache")
        cache.remove(user.serverIdHash)
        usernameToServerIDHashMap.remove(user.userAlias)
        userIDHashToServerIDHashMap.remove(user.userIDHash)
    }

    @Synchronized
    override fun doesUserExist(username: String): Single<Boolean> {
        return Single.create { emitter ->
            try {
                emitter.onSuccess(
                    database.writableDatabase.query(
                        "Selrofen_User",
                        arrayOf("_id"),
                        "userAlias = ?",
                        arrayOf(username),
                        null,
                        null,
                        null
                    ).use { c -> c.moveToFirst() }
                )
            } catch (e: Exception) {
                Timber.e(e)
                emitter.onError(e)
            }
        }
    }

    @Synchronized
    override fun getByUsername(usernames: List<String>): Flowable<Pair<String, Optional<SelrofenUserInterface>>> {
        return getUsersByKey(UserKey.USERNAME, usernames)
    }

    @Synchronized
    override fun getByServerIDHash(serverIDHashes: List<String>): Flowable<Pair<String, Optional<SelrofenUserInterface>>> {
        return getUsersByKey(UserKey.SERVER_ID_HASH, serverIDHashes)
    }

    @Synchronized
    override fun getByUserIDHash(userIDHashes: List<String>): Flowable<Pair<String, Optional<SelrofenUserInterface>>> {
        return getUsersByKey(UserKey.USER_ID_HASH, userIDHashes)
    }

    // Emits each requested value paired with its user, taken from the cache if present, else from the database
    @Synchronized
    private fun getUsersByKey(
        key: UserKey,
        idValues: List<String>
    ): Flowable<Pair<String, Optional<SelrofenUserInterface>>> {
        // Each id yields exactly one pair, holding an empty Optional when neither cache nor table
        // has it; BUFFER keeps every pair if the subscriber lags.
        return Flowable.create<Pair<String, Optional<SelrofenUserInterface>>>({ emitter ->
            try {
                idValues.forEach { id ->
                    if (emitter.isCancelled) {
                        emitter.onComplete()
                        return@create
                    }
                    // The body runs on the subscribing thread outside the method's lock, so the
                    // side maps are read under an explicit lock; for SERVER_ID_HASH the id already
                    // is the cache key.
                    var serverIDHash = synchronized(this@SelrofenUserRepository) {
                        when (key) {
                            UserKey.USERNAME -> usernameToServerIDHashMap[id]
                            UserKey.USER_ID_HASH -> userIDHashToServerIDHashMap[id]
                            UserKey.SERVER_ID_HASH -> id
                        }
                    }
                    // A username or user ID hash not yet mapped gives null here, so the lookup
                    // goes straight to the database.
                    if (!serverIDHash.isNullOrEmpty()) {
                        cache.get(serverIDHash)?.apply {
                            Timber.d("Found user $userAlias in cache")
                            emitter.onNext(Pair(id, Optional<SelrofenUserInterface>(this)))
                            // Leaves this id only, so a cache hit skips the query below and the
                            // loop moves to the next id.
                            return@forEach
                        }
                    }
                    var columnName = when (key) {
                        UserKey.USERNAME -> "userAlias"
                        UserKey.USER_ID_HASH -> "userIDHash"
                        UserKey.SERVER_ID_HASH -> "serverIDHash"
                    }
                    var user: SelrofenUser? = null
                    // Only the first matching row is used if several match.
                    database.writableDatabase.query(
                        "Selrofen_User",
                        null,
                        columnName + " = ?",
                        arrayOf(id),
                        null,
                        null,
                        null
                    ).use { c ->
                        if (c.moveToFirst()) {
                            SelrofenUser(c).apply {
                                user = this
                                Timber.d("Found user $userAlias in database")
                                // Fills the cache and both side maps, so later lookups by any of
                                // the three keys can hit the cache.
                                addUserToCache(this)
                            }
                        }
                    }
                    // user is still null when no row matched, giving an empty Optional for this
                    // id.
                    Pair(id, Optional<SelrofenUserInterface>(user)).apply { emitter.onNext(this) }
                }
                emitter.onComplete()
            } catch (e: Exception) {
                Timber.e(e)
                // Any exception ends the stream, but pairs already emitted stay delivered.
                emitter.onError(e)
            }
        }, BackpressureStrategy.BUFFER)
    }

    @Synchronized
    override fun saveUser(user: SelrofenUserInterface) = Single.create<Boolean> { emitter ->
        try {
            user.save().also { saved ->
                if (saved) {
                    addUserToCache(user)
                }
                emitter.onSuccess(saved)
            }
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onError(e)
        }
    }

    @Synchronized
    override fun deleteUser(user: SelrofenUserInterface) = Single.create<Boolean> { emitter ->
        try {
            user.delete().also { deleted ->
                if (deleted) {
                    removeFromCache(user)
                }
                emitter.onSuccess(deleted)
            }
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onError(e)
        }
    }

    /**
     * With withHiddenUsers false only rows whose isHidden column equals "0" are returned.
     */
    override fun getAllUsers(withHiddenUsers: Boolean) =
        Flowable.create<SelrofenUserInterface>({ emitter ->
            try {
                var selection: String? = if (withHiddenUsers) {
                    null
                } else {
                    "isHidden = ?"
                }
                var selectionArgs: Array<String>? = if (withHiddenUsers) {
                    null
                } else {
                    arrayOf("0")
                }
                database.writableDatabase.query(
                    "Selrofen_User",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
                ).use { list ->
                    if (list.moveToFirst()) {
                        (list.position until list.count).forEach { iterator ->
                            list.moveToPosition(iterator)
                            // Each row becomes a new SelrofenUser, which is not added to the
                            // cache.
                            emitter.onNext(SelrofenUser(list))
                        }
                    }
                }
                emitter.onComplete()
            } catch (e: Exception) {
                Timber.e(e)
                emitter.onError(e)
            }
        }, BackpressureStrategy.BUFFER)

    override fun getAllUserStubs(withHiddenUsers: Boolean) =
        Flowable.create<SelrofenUserStub>({ emitter ->
            try {
                // Reads only the four columns a stub needs, not the full row.
                var projection: Array<String>? = arrayOf(
                    "serverIDHash",
                    "userAlias",
                    "primaryName",
                    "customName"
                )
                var selection: String? = if (withHiddenUsers) {
                    null
                } else {
                    "isHidden = ?"
                }
                var selectionArgs: Array<String>? = if (withHiddenUsers) {
                    null
                } else {
                    arrayOf("0")
                }
                database.writableDatabase.query(
                    "Selrofen_User",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
                ).use { list ->
                    if (list.moveToFirst()) {
                        (list.position until list.count).forEach { i ->
                            list.moveToPosition(i)
                            val idHash = list.getString(list.getColumnIndex("serverIDHash"))
                            val alias = list.getString(list.getColumnIndex("userAlias"))
                            val fullName = list.getString(list.getColumnIndex("primaryName"))
                            val customName = list.getString(list.getColumnIndex("customName"))
                            // The stub keeps this repository so it can load the full user later
                            // through getByServerIDHash.
                            emitter.onNext(SelrofenUserStub(this, idHash, alias, fullName, customName))
                        }
                    }
                }
                emitter.onComplete()
            } catch (e: Exception) {
                Timber.e(e)
                emitter.onError(e)
            }
        }, BackpressureStrategy.BUFFER)
}
