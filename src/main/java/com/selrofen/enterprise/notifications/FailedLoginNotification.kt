/*
 * Builds a high-priority alert that a login failed, with a tap target and an "open app" action
 * that both start the dashboard list screen. All settings go into one builder in the constructor,
 * and the notification property calls build() on each read, so every read gives a fresh
 * Notification with the same settings. The id and tag are fixed, so posting a second instance
 * under them replaces the first instead of stacking.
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

class FailedLoginNotification(context: Context, errorMessage: String, overrideErrorMessage: Boolean = false) : Notification {
    override val id: Int = NotificationManager.NOTIFICATION_ID_FAILED_LOGIN

    override val tag: String = FailedLoginNotification::class.java.simpleName

    /**
     * Uses the server channel id, the same one the export notification uses.
     */
    private val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.server")

    override val notification: android.app.Notification
        get() = builder.build()

    init {
        val appName = context.getString(R.string.app_name)
        val title = context.getString(R.string.notification_title_failed_login)
        // With overrideErrorMessage the caller's text is shown as given; otherwise it is formatted
        // into the prefix string together with the app name.
        val content: String = if (!overrideErrorMessage) {
            context.getString(R.string.notification_content_failed_login_prefix, appName, errorMessage)
        } else {
            errorMessage
        }
        // Below API 24 the app name is put in front of the flavor text, so name "A" and flavor
        // "beta" give "A beta"; from API 24 on only the flavor text is used.
        val subText: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else {
            BuildUtils.getBuildFlavorText()
        }
        val style = NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .setSummaryText(content)
        val intent = Intent(context, DashboardListActivity::class.java).apply {
            // A new action on each build stops this intent from matching an earlier PendingIntent
            // with request code 0, so an older one is not reused.
            action = System.currentTimeMillis().toString()
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        val pendingIntentFlags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)
        val openApp = context.getString(R.string.notification_action_open_app)
        val openAppAction = NotificationCompat.Action.Builder(
                R.drawable.ic_notification_logo,
                openApp,
                pendingIntent
        ).build()
        // setOnlyAlertOnce keeps sound and vibration from repeating when the same id and tag are
        // posted again, and auto-cancel removes the alert once it is tapped.
        builder.setDefaults(
                android.app.Notification.DEFAULT_ALL
        ).setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(title)
                .setContentText(content)
                .setSubText(subText)
                .setTicker(content)
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .addAction(openAppAction)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true).build()
    }
}
