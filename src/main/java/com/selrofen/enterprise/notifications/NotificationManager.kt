/*
 * Declares the app's notification contract on top of the base messaging NotificationManager. Its
 * companion holds constant channel IDs, numeric notification IDs and string tags. Its methods
 * report whether notifications may be shown, install channels, cancel groups of notifications and
 * post a file-export notice. Implementations and notification classes share these constants;
 * ServerMessageNotification, for instance, takes its id, tag and channel from here.
 */
package com.selrofen.enterprise.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri

interface NotificationManager : com.selrofen.messaging.NotificationManager {
    companion object {
        /**
         * These six channel IDs must have their channels created before anything is posted to them
         * on API 26 and later, as ServerMessageNotification.installServerNoticeChannel does for
         * the system-notices channel.
         */
        const val NOTIFICATION_CHANNEL_ID_BACKGROUND_CALLS = "com.selrofen.enterprise.calls.background"
        const val NOTIFICATION_CHANNEL_ID_CHAT_MESSAGES = "com.selrofen.enterprise.chat"
        const val NOTIFICATION_CHANNEL_ID_CONTACT_FINDER = "com.selrofen.enterprise.contacts"
        const val NOTIFICATION_CHANNEL_ID_FCM_SERVICE = "com.selrofen.enterprise.fcm.service"
        const val NOTIFICATION_CHANNEL_ID_INCOMING_CALLS = "com.selrofen.enterprise.calls.incoming"
        const val NOTIFICATION_CHANNEL_ID_SYSTEM_NOTICES = "com.selrofen.enterprise.server"
        /**
         * The notification IDs are all negative and all distinct, and every one except
         * NOTIFICATION_ID_FCM_NOTICE has a matching NOTIFICATION_TAG constant; a new ID should
         * stay unique so it cannot collide with an existing entry.
         */
        const val NOTIFICATION_ID_ANONYMOUS_MESSAGE = -30
        const val NOTIFICATION_ID_ATO_VERIFY = -110
        const val NOTIFICATION_ID_BACKGROUND_CALL = -70
        const val NOTIFICATION_ID_CONTACT_FINDER = -50
        const val NOTIFICATION_ID_DEVICE_ADD = -90
        const val NOTIFICATION_ID_EXPORT_COMPLETED = -100
        const val NOTIFICATION_ID_FAILED_LOGIN = -40
        const val NOTIFICATION_ID_FCM_NOTICE = -9
        const val NOTIFICATION_ID_GROUPED_MESSAGES = -10
        const val NOTIFICATION_ID_INCOMING_CALL = -60
        const val NOTIFICATION_ID_INCOMPATIBLE_CALL = -80
        const val NOTIFICATION_ID_LOGGED_OUT = -120
        const val NOTIFICATION_ID_SERVER_MESSAGES = -20
        const val NOTIFICATION_TAG_ANONYMOUS_MESSAGE = "AnonymousMessageNotification"
        const val NOTIFICATION_TAG_ATO_VERIFY = "AtoVerifyNotification"
        const val NOTIFICATION_TAG_BACKGROUND_CALL = "BackgroundCallNotification"
        const val NOTIFICATION_TAG_CONTACT_FINDER = "ContactFinderNotification"
        const val NOTIFICATION_TAG_DEVICE_ADD = "DeviceAddNotification"
        const val NOTIFICATION_TAG_EXPORT_COMPLETED = "FileExportCompletedNotification"
        const val NOTIFICATION_TAG_FAILED_LOGIN = "FailedLoginNotification"
        const val NOTIFICATION_TAG_GROUPED_MESSAGES = "GroupedMessageNotification"
        const val NOTIFICATION_TAG_INCOMING_CALL = "IncomingCallNotification"
        const val NOTIFICATION_TAG_INCOMPATIBLE_CALL = "IncompatibleCallNotification"
        const val NOTIFICATION_TAG_LOGGED_OUT = "LoggedOutNotification"
        const val NOTIFICATION_TAG_SERVER_MESSAGES = "ServerMessageNotification"
    }

    /**
     * Takes the same nullable Context and Intent pair as a broadcast receiver callback, so
     * implementations must cope with either being null.
     */
    fun onReceive(context: Context?, intent: Intent?)

    fun canShowNotificationContent(): Boolean

    fun canShowNotifications(): Boolean

    fun canShowRoomNotifications(): Boolean

    fun useInAppNotification(): Boolean

    fun useAnonymousNotifications(): Boolean

    fun installNotificationChannels()

    fun cancelAll()

    fun cancelLoginNotifications()

    fun cancelExternalNotifications()

    fun showFileExportCompletedNotification(fileName: String, uri: Uri, mimeType: String): Unit

    fun cancelServerMessage()
}
