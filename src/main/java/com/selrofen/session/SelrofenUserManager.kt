/*
 * Serves one session's user lookups, saves, deletes, listings and searches by passing them to the
 * UserRepository and logging each call. Single-user lookups send the repository a one-element list
 * and keep only the value of the first pair it emits. When sorted is true, the Flowable methods
 * first build the sorted list on the calling thread and then emit from it. When sorted is false,
 * they return the repository's stream directly. Searches run either form through filterUser, which
 * can drop entries that carry the session's own username.
 */
package com.selrofen.session

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.repository.UserRepository
import com.selrofen.repository.SelrofenUserStub
import com.selrofen.util.Optional
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.kotlin.toFlowable
import java.util.Locale
import timber.log.Timber

/**
 * The session's username is the self identity: doesSelfUserExist looks it up, and filterUser
 * compares each field against it.
 */
internal class SelrofenUserManager(private val session: Session, private val repository: UserRepository) : UserManager {
    init {
        Timber.i("Initializing SelrofenUserManager")
    }

    override fun doesSelfUserExist(): Single<Boolean> {
        Timber.d("Checking if self user ${session.username} exists")
        return repository.doesUserExist(session.username)
    }

    override fun getUserByUsername(username: String): Single<Optional<SelrofenUserInterface>> {
        Timber.d("Fetching user $username by username")
        // first emits the first pair the repository sends, or the fallback pair if the stream
        // completes empty, so an unknown user yields the no-argument Optional rather than an
        // error.
        return repository
            .getByUsername(listOf(username))
            .first(username to Optional())
            .map { it.second }
    }

    override fun getUserByServerIDHash(serverIDHash: String): Single<Optional<SelrofenUserInterface>> {
        Timber.d("Fetching user $serverIDHash by serverIDHash")
        return repository
            .getByServerIDHash(listOf(serverIDHash))
            .first(serverIDHash to Optional())
            .map { it.second }

    }

    override fun getUserByUserIDHash(userIDHash: String): Single<Optional<SelrofenUserInterface>> {
        Timber.d("Fetching user $userIDHash by userIDHash")
        return repository
            .getByUserIDHash(listOf(userIDHash))
            .first(userIDHash to Optional())
            .map { it.second }
    }

    override fun saveUser(user: SelrofenUserInterface): Single<Boolean> {
        Timber.d("Saving user ${user.userAlias}")
        return repository.saveUser(user)
    }

    override fun deleteUser(user: SelrofenUserInterface): Single<Boolean> {
        Timber.d("Deleting user ${user.userAlias}")
        return repository.deleteUser(user)
    }

    override fun getAllUsers(sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserInterface> {
        Timber.d("Fetching ${if (sorted) "sorted" else "unsorted"} rx list of all users")
        // The sorted branch blocks until the whole repository stream is collected and sorted. Only
        // the unsorted branch streams lazily.
        return if (sorted) getAllUsersList(sorted, withHiddenUsers).toFlowable() else repository.getAllUsers(withHiddenUsers)
    }

    override fun getAllUsersList(sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserInterface> {
        Timber.d("Fetching ${if (sorted) "sorted" else "unsorted"} list of all users")
        // toSortedList buffers every user before the comparator is applied, and blockingGet
        // rethrows any error from the repository stream on the calling thread.
        return if (sorted) repository.getAllUsers(withHiddenUsers).toSortedList(SelrofenUser.selrofenUserInterfaceComparator).blockingGet()
        else repository.getAllUsers(withHiddenUsers).toList().blockingGet()
    }

    override fun getAllUserStubs(sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserStub> {
        Timber.d("Fetching ${if (sorted) "sorted" else "unsorted"} rx list of all user stubs")
        // This mirrors getAllUsers: a sorted request blocks to build the list first, and an
        // unsorted one returns the repository stream unchanged.
        return if (sorted) getAllUserStubsList(sorted, withHiddenUsers).toFlowable() else repository.getAllUserStubs(withHiddenUsers)
    }

    override fun getAllUserStubsList(sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserStub> {
        Timber.d("Fetching ${if (sorted) "sorted" else "unsorted"} list of all user stubs")
        return if (sorted) repository.getAllUserStubs(withHiddenUsers).toSortedList(SelrofenUser.selrofenUserStubComparator).blockingGet()
        else repository.getAllUserStubs(withHiddenUsers).toList().blockingGet()
    }

    override fun searchUsers(query: String, sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserInterface> {
        Timber.d("Searching for rx ${if (sorted) "sorted" else "unsorted"} users with query: $query")
        // With sorted true, the search also waits for the full blocking sort before filtering
        // begins.
        return getAllUsers(sorted, withHiddenUsers).filter { filterUser(query, it.userAlias, it.userName, it.customName) }
    }

    override fun searchUsersList(query: String, sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserInterface> {
        Timber.d("Searching for ${if (sorted) "sorted" else "unsorted"} users with query: $query")
        return getAllUsersList(sorted, withHiddenUsers).filter { filterUser(query, it.userAlias, it.userName, it.customName) }
    }

    override fun searchUserStubs(query: String, sorted: Boolean, withHiddenUsers: Boolean): Flowable<SelrofenUserStub> {
        Timber.d("Searching for rx ${if (sorted) "sorted" else "unsorted"} user stubs with query: $query")
        // Stubs are matched on alias, fullName and customName, in that order.
        return getAllUserStubs(sorted, withHiddenUsers).filter { filterUser(query, it.alias, it.fullName, it.customName) }
    }

    override fun searchUserStubsList(query: String, sorted: Boolean, withHiddenUsers: Boolean): List<SelrofenUserStub> {
        Timber.d("Searching for ${if (sorted) "sorted" else "unsorted"} user stubs with query: $query")
        return getAllUserStubsList(sorted, withHiddenUsers).filter { filterUser(query, it.alias, it.fullName, it.customName) }
    }

    // An empty query matches everything; a field equal to the session's own username excludes the entry.
    private fun filterUser(query: String, vararg fields: String?): Boolean {
        // This returns before any username check, so an empty query keeps the self user in the
        // results.
        if (query.isEmpty()) return true

        val locale = Locale.getDefault()
        for (field in fields) {
            when {
                // Fields are checked in order and the first decisive one wins. With username
                // "alice", query "m" and fields ("me", "alice"), "me" matches first and the entry
                // is kept.
                field == session.username -> return false
                // A case-sensitive match is tried first, then a lowercase comparison in the
                // default locale, so query "Bo" matches "bob". Null or empty fields are skipped.
                !field.isNullOrEmpty() && (field.contains(query) || field.toLowerCase(locale).contains(query.toLowerCase(locale))) -> return true
            }
        }
        // This is reached when no field contained the query and none equalled the username.
        return false
    }
}
