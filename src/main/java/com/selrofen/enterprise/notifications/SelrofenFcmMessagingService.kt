/*
 * Receives Firebase Cloud Messaging tokens and data messages and turns them into app actions.
 * onMessageReceived checks the payload keys in a fixed order: message, then deviceSync, then ato.
 * It handles only the first one present. Any other payload starts the login worker, but only once
 * the user has a cached session and the switchboard is disconnected. Two companion flags are
 * shared by every instance and set through the JvmStatic functions; they let callers silence all
 * handling or skip the next server notice.
 */
package com.selrofen.enterprise.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.App
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker
import com.selrofen.enterprise.util.sharedPreferences
import com.selrofen.networking.websockets.DeviceAddEvent
import timber.log.Timber

class SelrofenFcmMessagingService : FirebaseMessagingService() {
    companion object {
        private const val KEY_MESSAGE = "message"
        private const val KEY_DEVICE_SYNC = "deviceSync"
        private const val KEY_ATO = "ato"
        private const val KEY_MESSAGE_TYPE = "messageType"
        private const val KEY_IS_NEW_MESSAGE = "isNewMessage"

        /**
         * One-shot: cleared by the next message carrying the message key, whether or not it was
         * shown, and left set by every other kind of message.
         */
        private var ignoreNextServerNotification: Boolean = false
        /**
         * While true, both onMessageReceived and onDeletedMessages return at once; it stays set
         * until temporarilyIgnoreNotifications(false) is called.
         */
        private var ignoreNotifications: Boolean = false

        @JvmStatic
        fun ignoreNextNotification() {
            ignoreNextServerNotification = true
        }

        @JvmStatic
        fun temporarilyIgnoreNotifications(ignore: Boolean) {
            ignoreNotifications = ignore
        }
    }

    /**
     * Both fields default to 0, so a field missing from the JSON reads as 0; for example
     * {"hideRequest":1,"acceptMessageBackup":1} becomes DeviceAddEvent(false, true).
     */
    private data class DeviceSyncFCMPacket(
        val hideRequest: Int = 0,
        val acceptMessageBackup: Int = 0
    )

    private val gson: Gson by lazy { Gson() }

    // Message types that mark a new message as received
    private val priorityMessageTypes = listOf(
        SelrofenMsgType.SELROFEN_MSGTYPE_TXT.value,
        SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE.value
    )

    override fun onNewToken(fcmToken: String) {
        super.onNewToken(fcmToken)
        // The empty check only logs; saveToken still runs for every token, empty or not.
        if (fcmToken.isEmpty()) {
            Timber.e("FCM generated an empty token")
        }
        Timber.d("FCM generated a new token")
        FcmUtils.saveToken(applicationContext, fcmToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        Timber.i("Processing incoming FCM message")

        if (ignoreNotifications) {
            Timber.e("Ignored incoming notification because ignore flag is set")
            return
        }

        if (!SelrofenDBAdapter.doesDBExist(this)) {
            Timber.w("Ignoring new message GCM because the app is not setup")
            return
        }

        // A missing key maps to an empty string, so one isNotEmpty check covers both absent and
        // empty values.
        val selrofenMessage = message.data[KEY_MESSAGE] ?: ""
        if (selrofenMessage.isNotEmpty()) {
            if (!ignoreNextServerNotification) {
                Timber.i("Showing server notification: $selrofenMessage")
                App.appContext.notificationManager.notifyServerMessage(selrofenMessage)
            }
            // After we get the server message, future messages can be broadcasted
            ignoreNextServerNotification = false
            return
        }

        val deviceSyncPacket = message.data[KEY_DEVICE_SYNC] ?: ""
        if (deviceSyncPacket.isNotEmpty()) {
            Timber.i("Processing incoming device sync packet from FCM")
            val deviceSyncFCMPacket =
                gson.fromJson(deviceSyncPacket, DeviceSyncFCMPacket::class.java)
            val deviceAddEvent =
                DeviceAddEvent(
                    (deviceSyncFCMPacket.hideRequest == 0),
                    (deviceSyncFCMPacket.acceptMessageBackup == 1)
                )
            App.appContext.notificationManager.notify(deviceAddEvent)
            return
        }

        // This branch runs before the session and switchboard checks, so an ato packet starts
        // login even when the user is logged out or already connected.
        val atoNoticePacket: String = message.data[KEY_ATO] ?: ""
        if (atoNoticePacket.isNotEmpty()) {
            Timber.i("Processing incoming ato packet from FCM")
            login()
            return
        }

        if (!App.appContext.sessionManager.isSessionCached()) {
            Timber.e("Ignoring new message FCM because user is logged out")
            return
        }

        if (App.appContext.switchboard.isConnected()) {
            Timber.e("Ignoring new message FCM because Switchboard is already connected")
            return
        }

        val isNewMessage = message.data[KEY_IS_NEW_MESSAGE] == "true"
        // A missing or non-integer messageType becomes -1, and isNewMessage counts only when the
        // value is exactly the string "true".
        val messageType = message.data[KEY_MESSAGE_TYPE]?.toIntOrNull() ?: -1

        if (isNewMessage && priorityMessageTypes.contains(messageType)) {
            Timber.i("Marking that a new message notification has been received")
            // commit writes synchronously, so the flag is stored before login starts the worker.
            applicationContext.sharedPreferences().edit()
                .putBoolean("prefFCMNewMessageReceived", true).commit()
        }

        login()
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Timber.w("Pending FCM messages were deleting")
        if (ignoreNotifications) {
            Timber.e("Ignored deleted messages because ignore flag is set")
            return
        }
        // Skips the database and session checks that onMessageReceived makes, since there is no
        // payload to inspect.
        login()
    }

    /**
     * Log the user in regardless of the broadcasted message.
     */
    private fun login() {
        // Starts the worker only if one is not already running, so a burst of messages leads to a
        // single login.
        if (!SelrofenFCMLoginWorker.isRunning) {
            Timber.i("Starting FCM login worker")
            SelrofenFCMLoginWorker.Companion.start()
        } else Timber.d("Ignoring FCM login because it's already in progress")
    }
}
