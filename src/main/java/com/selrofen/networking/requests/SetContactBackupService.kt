/*
 * Builds an encrypted contact backup from the session's contact manager and uploads it to
 * setContacts.php on an IO thread. Only one upload subscription is kept alive at a time. The work
 * checks login and migration state first, then uses the library to turn users into a backup and
 * upload metadata. Finally it hands the server reply back to the contact manager to record the
 * result.
 */
package com.selrofen.networking.requests

import android.content.Context

import com.lanbetro.db.MigrationHelper
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenStatus
import com.selrofen.networking.NetworkClient
import com.selrofen.session.Session
import com.selrofen.util.logNetworkError
import com.selrofen.util.SelrofenAppClock

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

/**
 * Handles initiating the creation and upload of an encrypted contact backup
 */
class SetContactBackupService(
    private val context: Context,
    private val appClock: SelrofenAppClock,
    private val networkClient: NetworkClient,
    private val session: Session
) {
    /**
     * Non-null and not disposed while an upload is in flight; uploadContactBackup uses it to skip
     * overlapping calls.
     */
    private var uploadDisposable: Disposable? = null

    /**
     * Creates an encrypted backup and uploads it to the server
     */
    fun uploadContactBackup() {
        if (uploadDisposable != null && !uploadDisposable!!.isDisposed) {
            Timber.i("Ignoring contact backup because one is in progress already")
            return
        }
        // The backup runs on Schedulers.io(), so uploadContactBackup returns at once, and errors
        // go to logNetworkError.
        this.uploadDisposable = Single.create<Boolean> { emitter ->
            emitter.onSuccess(handleContactBackup())
        }.subscribeOn(Schedulers.io())
            .subscribe({
                Timber.d("Finished contact backup task")
                uploadDisposable?.dispose()
                uploadDisposable = null
            }, ::logNetworkError)
    }

    /**
     * Returns true only when processContactBackupUploadResponse accepts the server reply. Every
     * earlier failure logs and returns false without contacting the server.
     */
    private fun handleContactBackup(): Boolean {
        if (!session.completedServerLogin) {
            Timber.e("Unable to upload contact backup, user has not logged into the server yet")
            return false
        }
        if (MigrationHelper.needsMigration(context)) {
            Timber.e("Unable to upload contact backup, migration is pending")
            return false
        }
        val contactManager: SelrofenContactMan = session.contactManager
        val users = contactManager.backupUsers
        if (users.isEmpty()) {
            Timber.e("Unable to upload contact backup, there are no users to back up")
            return false
        }
        // The same timestamp goes into the backup, the metadata and the response processing, so
        // all three refer to one backup.
        val timestamp = appClock.currentTime
        // Both library calls reuse this one status object, and each call is checked right after it
        // runs.
        val status = SelrofenStatus(1)
        val contactBackup = contactManager.convertUsersToBackup(users, timestamp, status)
        if (status.isError) {
            Timber.e("Unable to upload contact backup, lib returned an error converting users: ${status.value}")
            return false
        }

        // Counts backup users outside the network; for example, 10 users with 3 not in the network
        // sends 3.
        val numContactsNotInNetwork = users.count { !it.isInNetwork }
        val metadata = contactManager.generateContactUploadString(status, timestamp, numContactsNotInNetwork, contactBackup)
        if (status.isError || metadata.isNullOrEmpty()) {
            Timber.e("Unable to upload contact backup, lib returned an error generating json: ${status.value}")
            return false
        }

        return try {
            val response = networkClient.performRequest("setContacts.php", session.appID, metadata, contactBackup)
            val processed = if (response.isSuccessful) {
                val responseBody = response.body()?.bytes()
                val result = contactManager.processContactBackupUploadResponse(timestamp, responseBody)
                if (result) {
                    Timber.i("Successfully uploaded contact backup with timestamp $timestamp")
                } else {
                    Timber.e(
                        "Unable to upload contact backup. Response = ${responseBody?.joinToString(",")}}"
                    )
                }
                result
            } else {
                false
            }
            // Closed for both successful and unsuccessful replies. An exception from the request
            // or from processing skips this line and returns false.
            response.close()
            processed
        } catch (e: Exception) {
            logNetworkError(e)
            false
        }
    }
}
