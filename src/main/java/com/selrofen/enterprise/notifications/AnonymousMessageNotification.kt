/*
 * Builds the notification for incoming messages whose content is hidden, shown as a generic or
 * counted "anonymous" message. The init block fills one shared NotificationCompat builder with
 * title, text, subtext, a tap intent and a dismiss intent. updateUnreadCount later rewrites only
 * the text and badge number on that same builder. The notification getter builds a new platform
 * notification on every read, so a read after an update reflects the new count.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.util.BuildUtils

class AnonymousMessageNotification(
    private val context: Context,
    message: SelrofenMessageInterface? = null,
    unreadCount: Int = 0
) : Notification, MessageNotification {

    companion object {
        /**
         * Fixed id shared by every instance of this class.
         */
        private const val NOTIFICATION_ID = -30
    }

    override val id = NOTIFICATION_ID

    override val tag = "AnonymousMessageNotification"

    private val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.chat")

    override fun updateUnreadCount(unreadCount: Int) {
        // A count of 2 or more picks the counted string, so 3 formats the with-count text with 3,
        // while 0 or 1 gives the plain text; this path looks only at the count, not at screenshot
        // metadata.
        val text = when (unreadCount > 1) {
            true -> {
                context.getString(
                    R.string.notification_anonymous_with_count,
                    unreadCount
                )
            }
            false -> {
                context.getString(R.string.notification_anonymous)
            }
        }
        builder.setContentText(text)
        builder.setNumber(unreadCount)
    }

    override val notification: android.app.Notification get() = builder.build()

    init {
        val appName = context.getString(R.string.app_name)

        val title = context.getString(R.string.notification_new_message_title)

        // Screenshot metadata on the message takes precedence over the count; a null message or
        // null dimension makes that check false and falls through to the count branches.
        val text = when {
            message?.dimension?.hasScreenshotMeta() == true -> {
                context.getString(R.string.notification_anonymous_screenshot)
            }
            unreadCount > 1 -> {
                context.getString(
                    R.string.notification_anonymous_with_count,
                    unreadCount
                )
            }
            else -> {
                context.getString(R.string.notification_anonymous)
            }
        }

        // Below Android N the app name is put before the flavor text; from N on, the subtext is
        // the flavor text alone.
        val subTextString =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                String.format(
                    "%s %s", appName,
                    BuildUtils.getBuildFlavorText()
                )
            } else {
                BuildUtils.getBuildFlavorText()
            }


        val dashboardIntent = Intent(context, DashboardListActivity::class.java)
        // The action is set to the current time in milliseconds, so the intent differs under
        // Intent.filterEquals and PendingIntent.getActivity with request code 0 does not match an
        // earlier one.
        dashboardIntent.action = System.currentTimeMillis().toString()
        dashboardIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        )

        // With a message, a private-chat room selects tab 1 and any other room type tab 0; with no
        // message, messenger builds select tab 1 and other builds tab 0.
        val selectedTab = message?.let {
            if (SelrofenConvo.getRoomTypeForVGroupID(it.vGroupId) == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                1
            } else {
                0
            }
        } ?: if (BuildUtils.isMessengerBuild()) {
            1
        } else {
            0
        }

        dashboardIntent.putExtra("selectedTab", selectedTab)

        // FLAG_IMMUTABLE is added only from API 23, where it exists; FLAG_UPDATE_CURRENT replaces
        // the extras of any matching PendingIntent that is still pending.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0, dashboardIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        // Swiping the notification away fires this intent from MessageActionReceiver.
        val deleteIntent = MessageActionReceiver.getDismissAnonymousIntent(context)

        // Auto-cancel removes the notification when it is tapped, and public visibility shows its
        // text on the lock screen.
        builder
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setSubText(subTextString)
            .setNumber(unreadCount)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(deleteIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()
    }
}
