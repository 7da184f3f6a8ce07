/*
 * Keeps users' server-side status in step with the local user cache. refreshUsers sends one batch
 * status request for the users whose last refresh is older than the interval, and each entry in
 * the reply goes through processRefreshedUser, which either applies it through the
 * UserStatusApplier or holds it in pendingChanges under its server ID hash. Held entries stay
 * until acceptUserChange or a rejectUserChange overload removes them, and the getters and
 * hasChanges read that same map. After a successful refresh the changes for the requested users
 * are pushed to observe() subscribers and handed to onComplete on the Android main thread.
 */
package com.selrofen.status

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.model.RefreshUserStatusRequest
import com.selrofen.networking.model.UserStatusRequest
import com.selrofen.session.Session
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.logNetworkError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * UserStatusManager queries the server for updated user statuses, by default at most
 * once every 30 minutes per user, and applies the received changes to the users.
 */
interface UserStatusManager {

    /**
     * Subscribers get only lists emitted after they subscribe; nothing is replayed.
     */
    fun observe(): Observable<List<UserStatus>>
    fun setRefreshInterval(timeUnit: TimeUnit, interval: Long)
    fun hasChanges(userIDHash: String?=null): Boolean
    fun getSwitchedNetworkUsers(): List<UserStatus>
    fun getInactiveUsers(): List<UserStatus>
    /**
     * Passing null returns every pending change; a list returns only the entries keyed by those
     * users' server ID hashes.
     */
    fun getChanges(users: List<SelrofenUserInterface>? = null): List<UserStatus>

    /**
     * Refreshes the status of users if they haven't been refreshed before
     * or they haven't been refreshed in the specified interval
     *
     * @param users users to pull updates for
     * @param forceRefresh if true the users are refreshed regardless of their last refresh time
     */
    fun refreshUsers(users: List<SelrofenUserInterface>, autoApplyUpdates: Boolean, forceRefresh: Boolean = false, onComplete: (List<UserStatus>) -> Unit = { })
    fun refreshOutdatedUsers(onComplete: (List<UserStatus>) -> Unit = {})

    fun acceptUserChange(userStatus: UserStatus, onComplete: (Boolean) -> Unit)
    fun rejectUserChange(userStatus: UserStatus, onComplete: (Boolean) -> Unit)

    fun rejectUserChange(serverIDHash: String, onComplete: (Boolean) -> Unit)
    fun getChanges(): List<UserStatus>

    /**
     * Network replies and applier calls run on the io scheduler, while the removals after accept
     * or reject run on the main thread.
     */
    class Impl constructor(private val session: Session,
                           private val appClock: SelrofenAppClock,
                           val userStatusApplier: UserStatusApplier,
                           private val networkClient: NetworkClient) : UserStatusManager {
        // Receives one list per refresh, either the cached changes or the result of a successful
        // request; failed requests emit nothing.
        val publishSubject: PublishSubject<List<UserStatus>> = PublishSubject.create()
        // Held in seconds and compared against appClock.currentTime and lastRefreshTime, so those
        // two are read in the same unit.
        private var refreshInterval: Long = DEFAULT_REFRESH_INTERVAL
        // Keyed by server ID hash, so a user has at most one held change and a newer one replaces
        // the older; concurrent because io and main threads both write it.
        val pendingChanges: ConcurrentHashMap<String, UserStatus> = ConcurrentHashMap()

        override fun getChanges(): List<UserStatus> {
            return pendingChanges.values.toList()
        }

        override fun getInactiveUsers(): List<UserStatus> {
            return pendingChanges.values.filter { !it.response.isActive }

        }

        override fun getSwitchedNetworkUsers(): List<UserStatus> {
            return pendingChanges.values.filter {
                // Active users whose cached networkID differs from the one the server returned,
                // meaning they moved to another network.
                it.response.isActive && SelrofenUser.getUserWithServerIDHash(it.response.serverIDHash).networkID != it.response.networkID
            }

        }


        override fun observe(): Observable<List<UserStatus>> {
            return publishSubject.share()
        }

        override fun setRefreshInterval(timeUnit: TimeUnit, interval: Long) {
            // toSeconds truncates, so 59,999 ms becomes 59 and is then rejected by the minimum
            // check.
            val intervalInSeconds = timeUnit.toSeconds(interval)
            // Values below 60 seconds are ignored silently and the previous interval stays; 2
            // minutes becomes 120.
            if (intervalInSeconds >= MIN_REFRESH_INTERVAL) {
                refreshInterval = intervalInSeconds
            }
        }

        override fun hasChanges(userIDHash: String?): Boolean = if (userIDHash == null) !pendingChanges.isEmpty() else pendingChanges.containsKey(userIDHash)

        override fun getChanges(users: List<SelrofenUserInterface>?): List<UserStatus> {
            return if (users == null) {
                pendingChanges.values.toList()
            } else {
                // Users with no held change are skipped, so the result can be shorter than the
                // input; order follows the input list.
                users.mapNotNull { pendingChanges[it.serverIdHash] }
            }
        }

        override fun refreshUsers(users: List<SelrofenUserInterface>, autoApplyUpdates: Boolean, forceRefresh: Boolean, onComplete: (List<UserStatus>) -> Unit) {
            // Filter out users that don't need to be refreshed yet
            val filteredUsersToBeUpdated = users.filter { forceRefresh || appClock.currentTime - refreshInterval >= it.lastRefreshTime }
            if (filteredUsersToBeUpdated.isEmpty()) {
                // Here onComplete runs synchronously on the caller's thread, not on the main
                // thread as in the network path.
                Timber.w("All users have been refreshed recently, returning cached values")
                val changes = getChanges(users)
                publishSubject.onNext(changes)
                onComplete(changes)
                return
            }
            Timber.d("Refreshing users: ${filteredUsersToBeUpdated.joinToString { it.userAlias }}")
            val refreshRequests = filteredUsersToBeUpdated.map {
                // A forced refresh sends -1 in place of the last refresh time.
                val timestamp = if (forceRefresh) -1 else it.lastRefreshTime
                UserStatusRequest(it.serverIdHash, timestamp)
            }
            // Taken before the request, so each UserStatus carries the time the refresh started,
            // not the time the reply arrived.
            val startTime = appClock.currentTime

            networkClient.selrofenRestAPI.refreshUserStatus(RefreshUserStatusRequest(refreshRequests, session.sessionID))
                .observeOn(Schedulers.io())
                .subscribe({ response ->
                    Timber.d("Received refresh status response: $response")
                    if (response.apiCode != SelrofenAPICode.NO_ERROR) {
                        Timber.e("Error while refreshing users. APICode: ${response.apiCode}")
                        // On an error code neither publishSubject nor onComplete is called, so
                        // callers waiting on onComplete get no signal.
                        return@subscribe
                    }
                    Timber.i("Successfully refreshed users")
                    val userStatuses = response.userStatusResponses.map {
                        UserStatus(it, startTime)
                    }
                    userStatuses.forEach {
                        processRefreshedUser(it, autoApplyUpdates)
                    }

                    // Filters by the users actually sent, not by every user passed in.
                    val changes = getChanges(filteredUsersToBeUpdated)
                    publishSubject.onNext(changes)

                    Single.just(changes).observeOn(AndroidSchedulers.mainThread()).subscribe({
                        onComplete(it)
                    }, {
                        Timber.e(it)
                    })
                }, {
                    // Transport failures are only logged; onComplete is not called.
                    logNetworkError(it)
                })
        }

        override fun refreshOutdatedUsers(onComplete: (List<UserStatus>) -> Unit) {
            // Targets cached users whose networkID is null or empty.
            val outdatedUsers = SelrofenUser.getUserCacheList().filter { it.networkID.isNullOrEmpty() }
            Timber.i("Refreshing ${outdatedUsers.size} users with missing networkID")
            // 250 such users give chunks of 100, 100 and 50, so three forced, auto-applied
            // requests; onComplete can fire once per successful chunk, or never if the list is
            // empty.
            outdatedUsers.chunked(100).forEachIndexed { index, chunk ->
                Timber.d("Refreshing outdated users in chunk $index")
                refreshUsers(chunk, true, true, onComplete)
            }
        }

        override fun acceptUserChange(userStatus: UserStatus, onComplete: (Boolean) -> Unit) {
            Single.just(userStatus).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {
                userStatusApplier.applyStatusChange(it)
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.i("Accepted user status change. Success: $it")
                    // The entry is removed whatever the applier returned, even false; if the
                    // applier throws, the error is logged, the entry stays and onComplete is not
                    // called.
                    pendingChanges.remove(userStatus.response.serverIDHash)
                    onComplete(it)
                }, {
                    Timber.e(it)
                })
        }

        override fun rejectUserChange(userStatus: UserStatus, onComplete: (Boolean) -> Unit) {
            // The change is first applied through acceptUserChange, which already drops the
            // pending entry; only if that reports success is the applier asked to reject by server
            // ID hash.
            acceptUserChange(userStatus) {
                // A failed apply is passed on as false and the rejection step is skipped.
                if (!it) {
                    onComplete(it)
                    return@acceptUserChange
                }
                Single.just(userStatus)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map { userStatusApplier.rejectStatusChange(it.response.serverIDHash) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        Timber.i("Rejected user status change. Success: $it")
                        pendingChanges.remove(userStatus.response.serverIDHash)
                        onComplete(it)
                    }, {
                        // On an exception only the stack trace is printed and onComplete is not
                        // called.
                        it.printStackTrace()
                    })
            }
        }

        // Skips the apply step and goes straight to the applier's rejection for this hash.
        override fun rejectUserChange(serverIDHash: String, onComplete: (Boolean) -> Unit) {
            Single.just(serverIDHash).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map {
                userStatusApplier.rejectStatusChange(it)
            }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.i("Rejected user status change. Success: $it")
                    pendingChanges.remove(serverIDHash)
                    onComplete(it)
                }, {
                    it.printStackTrace()
                })
        }

        internal fun processRefreshedUser(userStatus: UserStatus, autoApplyUpdates: Boolean) {
            val response = userStatus.response
            val user = SelrofenUser.getUserWithServerIDHash(response.serverIDHash)

            // Users marked as self are only logged here and never need approval below.
            if (!user.isSelf) {
                if (!response.isActive) {
                    Timber.w("User ${response.serverIDHash} is no longer active")
                } else if (response.hasKeyChanged) {
                    Timber.w("User ${response.serverIDHash} has had their key changed")
                }
            }

            // The bot flag is only raised from the server, never cleared.
            if (!user.isBot && response.isBot) {
                user.setIsBot(response.isBot)
            }

            // Bots are never left blocked, including users just marked as bots above.
            if (user.isBot && user.isBlocked) {
                user.isBlocked = false
            }

            // A non-self user that became inactive or changed key needs approval; e.g. active with
            // hasKeyChanged true gives true.
            val needsApproval = !user.isSelf && (!response.isActive || response.hasKeyChanged)

            Timber.i("Processing updates for user ${response.serverIDHash}. needsApproval: $needsApproval, " + "hasPendingChanges: ${userStatusApplier.hasPendingChanges(userStatus)}")

            // Auto-apply, self and bot users take the applied path even when approval would be
            // needed, and any entry already held for them is left in the map.
            if (autoApplyUpdates || user.isSelf || user.isBot) {
                if (userStatusApplier.applyStatusChange(userStatus)) {
                    Timber.i("Auto applied user status change for ${user.serverIdHash}")
                }
            } else if (needsApproval && userStatusApplier.hasPendingChanges(userStatus)) {
                // Changes that need approval are kept as pending changes until accepted or rejected
                Timber.i("Keeping status change for user ${response.serverIDHash} pending approval")
                // Held only if the applier also reports pending changes for this status; otherwise
                // the else branch applies it.
                pendingChanges[response.serverIDHash] = userStatus
            } else {
                // Changes that need no approval are applied directly
                if (userStatusApplier.applyStatusChange(userStatus)) {
                    Timber.i("Applied status change to user ${response.serverIDHash}")
                }
            }

        }

    }

    companion object {
        /**
         * 30 minutes, or 1800 seconds.
         */
        private val DEFAULT_REFRESH_INTERVAL = TimeUnit.MINUTES.toSeconds(30)
        /**
         * 60 seconds; setRefreshInterval rejects anything shorter.
         */
        private val MIN_REFRESH_INTERVAL = TimeUnit.MINUTES.toSeconds(1)

        fun create(session: Session, appClock: SelrofenAppClock, userStatusApplier: UserStatusApplier, networkClient: NetworkClient): UserStatusManager {
            return UserStatusManager.Impl(session, appClock, userStatusApplier, networkClient)
        }
    }

}
