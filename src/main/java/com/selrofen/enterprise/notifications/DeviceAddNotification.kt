/*
 * Builds a high-priority notification about adding a device. Its body and its single open-app
 * action both launch DashboardListActivity through the same PendingIntent. The builder is
 * configured once in init and kept as a field, and the notification property builds a fresh
 * Notification from it on every read.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.util.BuildUtils

class DeviceAddNotification(context: Context) : Notification {

    override val id = NotificationManager.NOTIFICATION_ID_DEVICE_ADD

    override val tag = "DeviceAddNotification"

    /**
     * Posts to the com.selrofen.enterprise.server channel, which this class does not create.
     */
    private val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.server")

    // Built anew from the builder on each access
    override val notification: android.app.Notification
        get() = builder.build()

    init {
        val appName = context.getString(R.string.app_name)
        val notificationTitle = context.getString(R.string.notification_title_device_add)
        val notificationMessage = context.getString(R.string.notification_message_device_add)
        // Show the app name and build flavor in the subtext for pre-API 24 devices
        val subText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        else
            BuildUtils.getBuildFlavorText()
        val notificationStyle = NotificationCompat.BigTextStyle()
                .setBigContentTitle(notificationTitle)
                .setSummaryText(notificationMessage)
        val activity = Intent(context, DashboardListActivity::class.java).apply {
            // The timestamp action keeps each PendingIntent distinct despite request code 0.
            action = System.currentTimeMillis().toString()
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, activity, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        // Uses the same PendingIntent as the content tap, so both do the same thing.
        val openAction = NotificationCompat.Action.Builder(R.drawable.ic_notification_logo, context.getString(R.string.notification_action_open_app), pendingIntent).build()

        // Notification building
        builder.apply {
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setSmallIcon(R.drawable.ic_notification_logo)
            setContentTitle(notificationTitle)
            setContentText(notificationMessage)
            setSubText(subText)
            setTicker(notificationMessage)
            setStyle(notificationStyle)
            setContentIntent(pendingIntent)
            addAction(openAction)
            // Below API 26 this priority, together with the default sound and vibration, can make
            // it appear as a heads-up; on later releases the channel's importance decides instead.
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setCategory(NotificationCompat.CATEGORY_EVENT)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setAutoCancel(true)
            // Each read of notification builds anew, so reposting under the same ID and tag would
            // otherwise alert again; this limits alerts to the first post while it is showing.
            setOnlyAlertOnce(true)
            build()
        }
    }
}
