/*
 * Builds the summary notification for a group of chat messages, showing how many are unread and
 * opening the dashboard list when tapped. The builder is kept as a field and the notification
 * property builds from it on every read. Because of this, updateUnreadCount can change the text
 * and count, and the next read shows the new values. Dismissing the summary fires the
 * group-dismiss intent from MessageActionReceiver.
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

class GroupedMessageNotification(private val context: Context, unreadCount: Int = 0) : Notification, MessageNotification {
    override val id: Int = NotificationManager.NOTIFICATION_ID_GROUPED_MESSAGES

    override val tag: String = GroupedMessageNotification::class.java.simpleName

    override val notification: android.app.Notification
        get() = builder.build()

    private val builder: NotificationCompat.Builder = NotificationCompat.Builder(
            context,
            "com.selrofen.enterprise.chat"
    )

    init {
        val appName = context.getString(R.string.app_name)
        val subText: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else {
            BuildUtils.getBuildFlavorText()
        }
        val title = context.getString(R.string.notification_new_messages_title)
        // The count is a format argument, so unreadCount 3 is passed as 3 into the count string.
        // When the caller gives no count, the default 0 is used.
        val content = context.getString(R.string.notification_anonymous_with_count, unreadCount)
        val intent = Intent(context, DashboardListActivity::class.java).apply {
            action = System.currentTimeMillis().toString()
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // Messenger builds open the dashboard with the selectedTab extra set to 1.
            if (BuildUtils.isMessengerBuild()) {
                putExtra("selectedTab", 1)
            }
        }
        val pendingIntentFlags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, pendingIntentFlags)

        val dismissGroupIntent = MessageActionReceiver.getDismissGroupIntent(context)

        // setGroup with the class name plus setGroupSummary(true) makes this the summary for that
        // group key. Child notifications must use the same key to be grouped under it.
        builder.setDefaults(
                android.app.Notification.DEFAULT_ALL
        ).setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(title)
                .setContentText(content)
                .setSubText(subText)
                .setNumber(unreadCount)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(dismissGroupIntent)
                .setGroup(GroupedMessageNotification::class.java.simpleName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setGroupSummary(true).build()
    }

    /**
     * Only the builder changes here. Nothing on screen changes until notification is read again
     * and posted under the same id and tag.
     */
    override fun updateUnreadCount(unreadCount: Int) {
        val content = context.getString(R.string.notification_anonymous_with_count, unreadCount)
        builder.setContentText(content)
        builder.setNumber(unreadCount)
    }
}
