/*
 * Declares user listing, lookup, existence check, save and delete operations as RxJava streams.
 * Batch lookups emit pairs of a key and an Optional user; the single-key defaults wrap the key in
 * a one-element list and keep the Optional from the first emitted pair.
 */
package com.selrofen.repository

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.util.Optional

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import kotlin.Pair

interface UserRepository {

    fun getAllUsers(withHiddenUsers: Boolean): Flowable<SelrofenUserInterface>

    fun getAllUserStubs(withHiddenUsers: Boolean): Flowable<SelrofenUserStub>

    fun getByServerIDHash(serverIDHashes: List<String>): Flowable<Pair<String, Optional<SelrofenUserInterface>>>
    /**
     * If the batch call completes without emitting, firstOrError makes the Single fail with
     * NoSuchElementException instead of yielding an empty Optional.
     */
    fun getByServerIDHash(serverIDHash: String): Single<Optional<SelrofenUserInterface>> {
        return getByServerIDHash(listOf(serverIDHash)).map { it.second }.firstOrError()
    }

    fun getByUsername(usernames: List<String>): Flowable<Pair<String, Optional<SelrofenUserInterface>>>

    /**
     * Any extra pairs emitted after the first are ignored.
     */
    fun getByUsername(username: String): Single<Optional<SelrofenUserInterface>> {
        return getByUsername(listOf(username)).map { it.second }.firstOrError()
    }

    fun getByUserIDHash(userIDHashes: List<String>): Flowable<Pair<String, Optional<SelrofenUserInterface>>>
    fun getByUserIDHash(userIDHash: String): Single<Optional<SelrofenUserInterface>> {
        return getByUserIDHash(listOf(userIDHash)).map { it.second }.firstOrError()
    }

    fun doesUserExist(username: String): Single<Boolean>

    fun saveUser(user: SelrofenUserInterface): Single<Boolean>

    fun deleteUser(user: SelrofenUserInterface): Single<Boolean>
}
