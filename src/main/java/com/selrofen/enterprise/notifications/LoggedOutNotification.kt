/*
 * Builds the notification shown when the user has been logged out. Tapping it and its single
 * action both fire the restart intent from RestartAppReceiver. The constructor fills a builder
 * kept as a field. Every read of notification calls build() again, so each read returns a separate
 * Notification object.
 */
package com.selrofen.enterprise.notifications

import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils

class LoggedOutNotification(context: Context) : Notification {
    override val id: Int = NotificationManager.NOTIFICATION_ID_LOGGED_OUT
    override val tag: String = "LoggedOutNotification"
    override val notification: android.app.Notification
        get() = builder.build()

    /**
     * This must be declared above the init block, because Kotlin runs property initializers and
     * init blocks in source order. If it came later, the init block would see an uninitialized
     * builder.
     */
    private val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.server")

    init {
        val appName = context.getString(R.string.app_name)
        val contentTitle = context.getString(R.string.notification_title_failed_login)
        val description = context.getString(R.string.notification_content_logged_out)
        val sub = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else {
            BuildUtils.getBuildFlavorText()
        }
        // The expanded view repeats the title and puts the description in the summary line.
        val style = NotificationCompat.BigTextStyle()
            .setBigContentTitle(contentTitle)
            .setSummaryText(description)

        val homePressIntent = RestartAppReceiver.getRestartIntent(context)
        val actionText = context.getString(R.string.notification_action_restart_app)

        val actionResume = NotificationCompat.Action.Builder(
            R.drawable.ic_notification_logo,
            actionText,
            homePressIntent
        )
            .build()

        builder.setDefaults(
            NotificationCompat.DEFAULT_ALL
        )
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle(contentTitle)
            .setContentText(description)
            .setSubText(sub)
            .setTicker(description)
            .setStyle(style)
            .setContentIntent(homePressIntent)
            .addAction(actionResume)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

        builder.build()
    }
}
