/*
 * Builds the notification shown when contacts are found, and installs the channel it posts to. The
 * constructor picks the title and message by how many contacts there are and whether content may
 * be shown. It then wraps an intent for CreateConversationActivity, opened on its contact screen,
 * in a PendingIntent with a back stack where possible. The notification is built once here and
 * exposed with a fixed ID and tag. On API 26 and later it appears only after
 * installContactFinderChannel has created the com.selrofen.enterprise.contacts channel.
 */
package com.selrofen.enterprise.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.enterprise.R
import com.selrofen.enterprise.convo.create.CreateConversationActivity
import com.selrofen.enterprise.notifications.NotificationManager.Companion.NOTIFICATION_ID_CONTACT_FINDER
import com.selrofen.enterprise.util.BuildUtils
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class ContactFinderNotification(context: Context, contacts: List<Pair<Contact, SelrofenUserInterface>>, useContent: Boolean) : Notification {

    override val id = NOTIFICATION_ID_CONTACT_FINDER

    override val tag = "ContactFinderNotification"

    override val notification: android.app.Notification

    init {
        val appName = context.getString(R.string.app_name)
        val notificationTitle = if (contacts.size > 1) context.getString(R.string.notification_contact_finder_title_multiple) else context.getString(R.string.notification_contact_finder_title_single)
        // With more than one contact the message gives the count, for example 3. With one, it
        // names the first contact or, if useContent is false, uses the masked string. If
        // useContent is true and the list is empty, contacts[0] throws.
        val notificationMessage = if (contacts.size > 1) context.getString(R.string.notification_contact_finder_message_multiple, contacts.size, appName) else
            if (useContent) context.getString(R.string.notification_contact_finder_message_single, contacts[0].first.displayName, appName) else
                context.getString(R.string.notification_contact_finder_message_single_masked, appName)
        // Show the app name and build flavor in the subtext for pre-API 24 devices
        val subText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        else
            BuildUtils.getBuildFlavorText()
        val activity = Intent(context, CreateConversationActivity::class.java).apply {
            // A timestamp action makes each intent distinct, so a new PendingIntent is made
            // instead of updating one from an earlier notification that shares request code 0.
            action = System.currentTimeMillis().toString()
            putExtra("roomType", SelrofenConvo.RoomType.GROUP_CONVERSATION.value)
            putExtra("showContactScreen", true)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = try {
            TaskStackBuilder.create(context).run {
                // component is set because the intent names its class explicitly above.
                addParentStack(Class.forName(activity.component!!.className))
                addNextIntent(activity)
                getPendingIntent(0, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
            }
        } catch (e: Exception) {
            // If building the parent stack throws, the notification falls back to opening the
            // activity alone, with no parent activities behind it.
            PendingIntent.getActivity(context, 0, activity, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Notification building
        val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.contacts").apply {
            setDefaults(NotificationCompat.DEFAULT_ALL)
            setSmallIcon(R.drawable.ic_notification_logo)
            setContentTitle(notificationTitle)
            setContentText(notificationMessage)
            setSubText(subText)
            setContentIntent(pendingIntent)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setCategory(NotificationCompat.CATEGORY_SOCIAL)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setAutoCancel(true)
        }
        notification = builder.build()
    }

    @Suppress("DEPRECATION")
    companion object {
        fun installContactFinderChannel(context: Context) {
            Timber.d("Installing contact finder notification channel")
            // Creating a channel whose ID already exists only updates its name and description;
            // the light, vibration and badge settings below take effect only when the channel is
            // first created.
            context.notificationManager.createNotificationChannel(with(NotificationChannel("com.selrofen.enterprise.contacts", context.getString(R.string.notification_channel_contacts_title), NotificationManager.IMPORTANCE_DEFAULT)) {
                description = context.getString(R.string.notification_channel_contacts_desc)
                lightColor = Color.BLUE
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                // with returns its last expression, so the configured channel itself is what gets
                // passed to createNotificationChannel.
                this
            })
        }
    }
}
