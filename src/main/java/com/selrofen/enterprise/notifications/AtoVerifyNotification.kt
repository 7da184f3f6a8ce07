/*
 * Builds a high-priority prompt asking the user whether they signed in, which opens the dashboard
 * from either the notification body or its open-app action button. All content is fixed in init on
 * a single builder. The notification getter builds a new platform notification from that builder
 * on each read.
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

class AtoVerifyNotification(context: Context) : Notification {

    companion object {
        /**
         * Fixed id shared by every instance, so posting this notification again reuses the same
         * id.
         */
        private const val NOTIFICATION_ID = -110
    }

    override val id = NOTIFICATION_ID

    override val tag = "AtoVerifyNotification"

    private val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.server")

    override val notification: android.app.Notification get() = builder.build()

    init {
        val appName = context.getString(R.string.app_name)

        val title = context.getString(R.string.dialog_title_did_you_sign_in)

        val text = context.getString(R.string.dialog_message_ato_verify_prompt)

        val subTextString =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                String.format(
                    "%s %s", appName,
                    BuildUtils.getBuildFlavorText()
                )
            } else {
                BuildUtils.getBuildFlavorText()
            }

        // The expanded view repeats the title and shows the prompt as its summary line.
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .setBigContentTitle(title)
            .setSummaryText(text)


        val dashboardIntent = Intent(context, DashboardListActivity::class.java)
        // The millisecond timestamp makes each intent distinct, so the request-code-0
        // PendingIntent is not matched to an older one.
        dashboardIntent.action = System.currentTimeMillis().toString()
        dashboardIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )

        val pendingIntent = PendingIntent.getActivity(
            context,
            0, dashboardIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        val actionText = context.getString(R.string.notification_action_open_app)
        // Reuses the tap's pending intent, so the button and the body open the dashboard in the
        // same way.
        val openAppAction = NotificationCompat.Action.Builder(
            R.drawable.ic_notification_logo,
            actionText, pendingIntent
        )
            .build()

        // setOnlyAlertOnce stops sound and vibration from repeating when the notification is
        // posted again while it is still showing.
        builder
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(subTextString)
            .setTicker(text)
            .setStyle(bigTextStyle)
            .setContentIntent(pendingIntent)
            .addAction(openAppAction)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
