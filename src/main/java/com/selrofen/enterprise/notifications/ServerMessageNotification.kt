/*
 * Builds a ready-to-post server notice. The constructor turns a message string into an
 * android.app.Notification on the system-notices channel, using the fixed id and tag from
 * NotificationManager, so every instance carries the same id and tag pair. The companion installs
 * that channel, and it must have run before the notification can appear on API 26 and later.
 */
package com.selrofen.enterprise.notifications

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.settings.DeviceManagementActivity
import com.selrofen.enterprise.util.BuildUtils
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class ServerMessageNotification(context: Context, message: String) : Notification {
    override val id =
        NotificationManager.NOTIFICATION_ID_SERVER_MESSAGES
    override val tag: String =
        NotificationManager.NOTIFICATION_TAG_SERVER_MESSAGES
    override val notification: android.app.Notification

    companion object {
        fun installServerNoticeChannel(context: Context) {
            Timber.d("Installing server message notification channel")
            val channelTitle =
                context.getString(R.string.notification_channel_server_messages_title)
            // IMPORTANCE_HIGH lets the notice appear as a heads-up. Once a channel exists, Android
            // keeps its importance, lights and vibration settings, so changes here do not reach
            // devices that already created it.
            val notificationChannel =
                NotificationChannel(
                    NotificationManager.NOTIFICATION_CHANNEL_ID_SYSTEM_NOTICES, channelTitle,
                    android.app.NotificationManager.IMPORTANCE_HIGH
                )
            notificationChannel.description =
                context.getString(R.string.notification_channel_server_messages_desc)
            notificationChannel.lightColor = Color.RED
            notificationChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            context.notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    init {
        val appName = context.getString(R.string.app_name)
        val title = context.getString(R.string.notification_server_title)
        // From API 24 the notification header shows the app name itself, so only the flavor text
        // is added; older versions put the app name first, as in "AppName Flavor".
        val subText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else BuildUtils.getBuildFlavorText()
        // This is a case-sensitive substring match: "New device added" opens
        // DeviceManagementActivity, while "Device added" opens DashboardListActivity.
        val intent =  if (message.contains("device")) {
            Intent(context, DeviceManagementActivity::class.java)
        } else Intent(context, DashboardListActivity::class.java)
        // A unique action makes each Intent differ under Intent.filterEquals, so with request code
        // 0 every notice gets its own PendingIntent instead of FLAG_UPDATE_CURRENT rewriting an
        // earlier one.
        intent.action = System.currentTimeMillis().toString()
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The defaults and priority apply below API 26, where there are no channels. Auto-cancel
        // removes the notification when it is tapped.
        val builder = NotificationCompat.Builder(
            context, NotificationManager.NOTIFICATION_CHANNEL_ID_SYSTEM_NOTICES
        )
            .setDefaults(NotificationCompat.DEFAULT_ALL).setSmallIcon(R.drawable.ic_notification_logo).setContentTitle(title)
            .setContentText(message).setSubText(subText).setTicker(message)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setAutoCancel(true)
        notification = builder.build()
    }
}
