/*
 * Foreground service that keeps the background call notification on screen. start stores the call
 * details in companion fields and then asks the launcher to start the service. onCreate and
 * onStartCommand both rebuild the notification from those fields and call startForeground, so the
 * fields must be set before the service runs. stop clears the fields and asks the launcher to stop
 * the service. isRunning reports a flag that is set in onCreate and cleared in onDestroy.
 */
package com.selrofen.enterprise.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import timber.log.Timber

class BackgroundCallNotificationService : Service() {

    companion object {
        private const val SERVICE_ID = 4000

        /**
         * Process-wide flag, true from onCreate until onDestroy.
         */
        private var isRunning = false

        /**
         * Call details are stored in the companion and read by createNotification; the start
         * intent carries none of them.
         */
        private var vGroupID : String = ""
        private var eventID : String = ""
        private var title : String = ""
        private var startTime = 0L
        private var isInitiator = false

        @JvmStatic
        fun start(
            context: Context,
            vGroupID: String,
            eventID: String,
            title: String,
            startTime: Long,
            isInitiator: Boolean
        ) {
            // The fields are set before the launcher is called so that the notification built
            // during service start sees the new values.
            this.vGroupID = vGroupID
            this.eventID = eventID
            this.title = title
            this.startTime = startTime
            this.isInitiator = isInitiator
            LAUNCHER.startService(context)
        }

        @JvmStatic
        fun stop(context: Context) {
            // Resets the fields to empty defaults before the stop request is sent.
            this.vGroupID = ""
            this.eventID = ""
            this.title = ""
            this.startTime = 0L
            this.isInitiator = false
            LAUNCHER.stopService(context)
        }

        @JvmStatic
        fun isRunning(): Boolean {
            return isRunning
        }

        private fun setRunning(running: Boolean) {
            isRunning = running
        }

        private val LAUNCHER = ForegroundServiceLauncher(BackgroundCallNotificationService::class.java)
    }

    override fun onCreate() {
        Timber.i("Service is being created")
        setRunning(true)
        // Creation is reported to the launcher before the service moves to the foreground.
        LAUNCHER.onServiceCreated(this)
        startForeground(SERVICE_ID, createNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Timber.i("Service received start command")
        // Each start command calls startForeground again, which replaces the shown notification
        // with one built from the latest fields, so a second start with new details updates it.
        startForeground(SERVICE_ID, createNotification())
        // If the system kills the process, the service is not recreated until start is called
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        Timber.i("Service is being destroyed")
        setRunning(false)
        super.onDestroy()
    }

    private fun createNotification(): android.app.Notification {
        return BackgroundCallNotification(
            applicationContext,
            vGroupID,
            eventID,
            title,
            startTime,
            isInitiator
        ).notification
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
