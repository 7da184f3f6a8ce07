/*
 * Queues user profile refreshes, keyed by server ID hash, in a shared static map and drains that
 * map on a JobIntentService worker. For each user it fetches the profile from the server, writes
 * the name, network ID, image and bot flag onto the cached user, saves it, and publishes the hash
 * on a stream. Callers go through refreshUserProfile, which enqueues the job only when the map is
 * non-empty and no drain is running. After each drain the worker checks the map again, so entries
 * added during the drain are still handled.
 */
package com.selrofen.networking.requests

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.JobIntentService

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.profile.UserProfileBsonData
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenProfileUtil
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenStatus
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.NetworkClient
import com.selrofen.session.SessionManager
import com.selrofen.util.logNetworkError

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.ConcurrentHashMap

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Provides the ability to asynchronously refresh a user's profile
 */
class RefreshUserProfileService : JobIntentService() {

    private val sessionManager: SessionManager by inject()
    private val networkClient: NetworkClient by inject()

    /**
     * Runs on the JobIntentService worker thread. When the app is backgrounded or the session has
     * not finished server login, the whole queue is dropped rather than kept, so those users are
     * fetched again only if refreshUserProfile is called for them later.
     */
    override fun onHandleWork(intent: Intent) {
        if (sessionManager.isBackground) {
            Timber.e("Skipping refresh user profile check because app is backgrounded")
            pendingUsers.clear()
            return
        }

        val session = sessionManager.activeSession
        if (session == null || !session.completedServerLogin) {
            Timber.e("Session is missing or hasn't logged in yet")
            pendingUsers.clear()
            return
        }
        running = true
        // While running is set, refreshUserProfile still adds users to the map but does not
        // enqueue another job. The map's iterator is weakly consistent, so users added during the
        // loop may or may not be visited. Each visited entry is removed after its fetch whether or
        // not the fetch succeeded, so this loop does not retry failures.
        val iterator = pendingUsers.values.iterator()
        while (iterator.hasNext()) {
            val userId = iterator.next()
            updateUserProfile(userId)
            iterator.remove()
        }
        running = false
        // Users queued while the flag was still set did not enqueue a job, so start one for them.
        startServiceIfNecessary(this)
    }

    /**
     * Resolves the hash to a cached user, builds the request body, posts it under the active
     * session's app ID and parses the reply. A failure at any step logs and returns without
     * changing the user.
     */
    private fun updateUserProfile(serverIdHash: String) {
        val user = SelrofenUser.getUserWithServerIDHash(serverIdHash)
        if (user == null) {
            Timber.e("Unable to find user $serverIdHash in cache")
            return
        }
        val status = SelrofenStatus(1)
        val metadata = SelrofenProfileUtil.getUserProfileString(user, 0, status)
        if (metadata.isNullOrEmpty()) {
            Timber.e("Error generating json: ${status.value} for user ${user.serverIdHash}")
            return
        }
        val jsonId = SelrofenSession.getActiveSession()?.appID
        if (jsonId.isNullOrEmpty()) {
            Timber.e("JsonID is missing")
            return
        }
        val profileBytes: ByteArray?
        try {
            val response = networkClient.performRequest("getUserProfile.php", jsonId, metadata)
            if (!response.isSuccessful) {
                // Closed here on the failure path; on success, bytes() reads the whole body and
                // closes it.
                response.body()?.close()
                Timber.e("Network call was unsuccessful for user ${user.userAlias}. Code ${response.code()}")
                return
            }
            profileBytes = response.body()?.bytes()
        } catch (ex: Exception) {
            Timber.e("Error performing network request for user ${user.serverIdHash}: ${ex.message}")
            logNetworkError(ex)
            return
        }
        val errorCode = SelrofenAPICode()
        if (profileBytes == null) {
            Timber.e("Server returned empty response for user ${user.serverIdHash}")
            return
        }

        val profileData = SelrofenProfileUtil.processGetProfileResponse(profileBytes, errorCode, status)
        if (errorCode.isError() || status.isError() || profileData == null || profileData.isEmpty()) {
            Timber.e("Server returned an error for user ${user.serverIdHash}: ApiCode: ${errorCode.value}, Status: ${status.value}")
            when (errorCode.value) {
                // Other error codes leave needsProfileUpdate unchanged, so a later non-forced
                // refresh can queue the user again.
                SelrofenAPICode.USER_NOT_FOUND, SelrofenAPICode.USER_SUSPENDED, SelrofenAPICode.CACHE_VALID -> {
                    // If any of these errors are returned then we shouldn't allow this user to go through again
                    user.needsProfileUpdate = false
                }
            }
            return
        }

        Timber.i("Processing profile response for user ${user.serverIdHash}")
        val parsedProfileData = UserProfileBsonData(profileData)
        applyProfile(user, parsedProfileData)
        userProfileEvents.onNext(serverIdHash)
    }

    /**
     * Copies only the fields the payload actually carries and leaves the user's existing values
     * for missing ones. It then clears needsProfileUpdate and saves.
     */
    private fun applyProfile(user: SelrofenUserInterface, profileData: UserProfileBsonData) {
        // A name is built only when a first or last name exists, so a middle name alone is
        // ignored. Parts are joined by single spaces with no leading space; for example, an empty
        // first name, middle "Lee" and last "Kim" gives "Lee Kim".
        if (!profileData.firstName.isNullOrEmpty() || !profileData.lastName.isNullOrEmpty()) {
            Timber.d("Setting ${user.userAlias} username")
            val sb = StringBuffer()
            if (!profileData.firstName.isNullOrEmpty()) {
                sb.append(profileData.firstName)
            }
            if (!profileData.middleName.isNullOrEmpty()) {
                if (sb.isNotEmpty()) {
                    sb.append(" ")
                }
                sb.append(profileData.middleName)
            }
            if (!profileData.lastName.isNullOrEmpty()) {
                if (sb.isNotEmpty()) {
                    sb.append(" ")
                }
                sb.append(profileData.lastName)
            }
            user.userName = sb.toString()
        }

        if (!profileData.networkID.isNullOrEmpty()) {
            Timber.d("Setting networkID for ${user.userAlias} to ${profileData.networkID}")
            user.networkID = profileData.networkID
        }

        if (profileData.profileImage != null) {
            Timber.d("Setting ${user.userAlias} profile image")
            Timber.d("Profile image length: ${profileData.profileImage.size}")
            // decodeByteArray returns null for bytes it cannot decode, and the catch also yields
            // null. Either way, an unreadable image clears the user's current image rather than
            // keeping it.
            val image: Bitmap? = try {
                BitmapFactory.decodeByteArray(
                    profileData.profileImage, 0, profileData.profileImage.size
                )
            } catch (ex: Exception) {
                Timber.e(ex)
                SelrofenBugReporter.report(
                    Exception("Unable to process user profile image for ${user.userAlias}", ex),
                    Severity.WARNING
                )
                null
            }

            user.userImage = image
        }

        // Only a true flag is written, so a false value in the payload never resets a user already
        // marked as a bot.
        if (profileData.isBot) {
            user.setIsBot(profileData.isBot)
        }
        user.needsProfileUpdate = false
        user.save()
    }

    companion object {
        // Maximum number of pending users; further refresh requests are skipped once it is reached.
        private const val MAX_CONCURRENT_USERS = 100
        private const val JOB_ID = 1050

        // Track the currently pending requests to fetch the user profile from the server
        // These should be cleared after the requests are processed
        private val pendingUsers = ConcurrentHashMap<String, String>()

        /**
         * Written on the worker thread and read on callers' threads; volatile makes each side see
         * the latest value.
         */
        @Volatile
        private var running = false

        // This is a reactive stream that exposes the user IDs in which an update has been processed.
        private val userProfileEvents: PublishSubject<String> = PublishSubject.create()

        /**
         * The subject does not replay, so subscribers receive only hashes processed after they
         * subscribe.
         */
        @JvmStatic
        fun userProfileEvents(): Observable<String> {
            return userProfileEvents.share()
        }

        @JvmStatic
        fun refreshUserProfile(context: Context, wui: SelrofenUserInterface) {
            refreshUserProfile(context, wui, false)
        }

        /**
         * force bypasses the needsProfileUpdate check but not the 100-entry limit. Every path
         * still tries to start the service, so leftover entries get drained.
         */
        @JvmStatic
        fun refreshUserProfile(context: Context, user: SelrofenUserInterface, force: Boolean) {
            if (!force && !user.needsProfileUpdate) {
                startServiceIfNecessary(context)
                return
            }

            if (pendingUsers.size >= MAX_CONCURRENT_USERS) {
                Timber.w("Skipping profile refresh for ${user.serverIdHash} because there are too many pending users")
                startServiceIfNecessary(context)
                return
            }

            // On a ConcurrentHashMap, contains tests values. Each value equals its key, so this
            // works as a membership check on the hash.
            if (!pendingUsers.contains(user.serverIdHash)) {
                Timber.i("Queuing profile update for user ${user.serverIdHash}")
                pendingUsers[user.serverIdHash] = user.serverIdHash
            }

            startServiceIfNecessary(context)
        }

        private fun startServiceIfNecessary(context: Context) {
            // Only start the work if there are pending users and the task is not already running
            if (pendingUsers.isNotEmpty() && !running) {
                Timber.i("Queuing profile update service because ${pendingUsers.size} updates are pending")
                enqueueWork(
                    context,
                    RefreshUserProfileService::class.java,
                    JOB_ID,
                    Intent(context, RefreshUserProfileService::class.java)
                )
            }
        }
    }
}
