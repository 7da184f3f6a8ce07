/*
 * Builds the ongoing low-importance notification shown while a call runs in the background.
 * Tapping it returns to the call, and its one action ends or leaves the call. The builder names
 * its channel by id string, so on Android O and later installBackgroundCallChannel must run before
 * the notification is posted. The platform notification is built once in init and stored, so every
 * read returns the same object.
 */
package com.selrofen.enterprise.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class BackgroundCallNotification(
    context: Context,
    vGroupID: String,
    eventID: String,
    title: String,
    startTime: Long,
    isInitiator: Boolean
) : Notification {

    companion object {
        private const val NOTIFICATION_ID = -70
        private const val TAG = "BackgroundCallNotification"

        /**
         * Creates a low-importance channel with no lights, vibration or badge that stays visible
         * on the lock screen. Calling this again for the same id updates the existing channel's
         * name and description rather than adding a second channel.
         */
        fun installBackgroundCallChannel(context: Context) {
            Timber.d("Installing background call notification channel")

            val channelName = context.getString(R.string.notification_channel_background_calls_title)
            val channel = NotificationChannel(
                "com.selrofen.enterprise.calls.background",
                channelName,
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = context.getString(R.string.notification_channel_background_calls_desc)
            channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setShowBadge(false)

            context.notificationManager.createNotificationChannel(channel)
        }
    }

    override val id = NOTIFICATION_ID

    override val tag = TAG

    /**
     * Assigned once in init with no builder kept, so the content cannot change after construction.
     */
    override val notification: android.app.Notification

    init {
        val appName: String = context.getString(R.string.app_name)
        // The description string is formatted with the app name.
        val description: String = context.getString(R.string.notification_call_background_description, appName)
        val subText: String =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                String.format(
                    "%s %s", appName,
                    BuildUtils.getBuildFlavorText()
                )
            } else {
                BuildUtils.getBuildFlavorText()
            }

        // Tapping the body sends the return-to-call intent for this room and event.
        val returnToCallIntent = CallActionReceiver.getReturnToCallIntent(context, vGroupID, eventID)
        // Initiators see an end label and others a leave label; the end intent attached below is
        // the same in both cases.
        val endActionTitle = if (isInitiator) {
            context.getString(R.string.notification_action_end)
        } else {
            context.getString(R.string.notification_action_leave)
        }

        // setWhen with setUsesChronometer shows a running timer counted from startTime, setOngoing
        // keeps the user from swiping it away, and setLocalOnly keeps it from bridging to other
        // devices.
        notification = NotificationCompat
            .Builder(context, "com.selrofen.enterprise.calls.background")
            .setSmallIcon(R.drawable.ic_call_white)
            .setContentTitle(title)
            .setContentText(description)
            .setSubText(subText)
            .setWhen(startTime)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setColorized(true)
            .setColor(Color.GREEN)
            .setContentIntent(returnToCallIntent)
            .addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_call_end,
                    endActionTitle,
                    CallActionReceiver.getEndIntent(context, vGroupID)
                ).build()
            )
            .build()
    }
}
