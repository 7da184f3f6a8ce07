/*
 * Declares the session's user queries as signatures only. Look-ups by username, server ID hash or
 * user ID hash wrap their answer in the project's Optional inside a Single. Listing and searching
 * come in pairs: a Flowable that emits the users one at a time, and a List variant that returns
 * them all at once. Each pair exists for full SelrofenUserInterface objects and for
 * SelrofenUserStub records, and each takes the same sorted and withHiddenUsers flags.
 */
package com.selrofen.session

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.repository.SelrofenUserStub
import com.selrofen.util.Optional
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

/**
 * The session's users: look-ups, saving, deleting, listing and searching.
 */
interface UserManager {
    fun doesSelfUserExist(): Single<Boolean>
    fun getUserByUsername(username: String): Single<Optional<SelrofenUserInterface>>
    fun getUserByServerIDHash(serverIDHash: String): Single<Optional<SelrofenUserInterface>>
    fun getUserByUserIDHash(userIDHash: String): Single<Optional<SelrofenUserInterface>>
    /**
     * Saving and deleting report their outcome as a Single Boolean rather than through completion
     * or error.
     */
    fun saveUser(user: SelrofenUserInterface): Single<Boolean>
    fun deleteUser(user: SelrofenUserInterface): Single<Boolean>
    fun getAllUsers(sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserInterface>
    /**
     * The List variants return without Rx, so they run on the caller's own thread.
     */
    fun getAllUsersList(sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserInterface>
    fun getAllUserStubs(sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserStub>
    fun getAllUserStubsList(sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserStub>
    fun searchUsers(query: String, sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserInterface>
    fun searchUsersList(query: String, sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserInterface>
    fun searchUserStubs(query: String, sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserStub>
    fun searchUserStubsList(query: String, sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserStub>
}
