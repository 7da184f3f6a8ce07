/*
 * Builds the ringing notification for an incoming call in the conversation identified by vGroupID,
 * and creates the channel it posts to. The constructor does all the work. It fills a
 * NotificationCompat builder with ringtone, vibration, a 30-second timeout and coloured answer and
 * decline actions, builds it once into notification, then sets audio fields on the result. The
 * answer, decline and swipe-dismiss intents all come from CallActionReceiver, keyed by the same
 * vGroupID. On Android O and later the channel, not the notification, decides sound and vibration,
 * so installIncomingCallChannel must run before posting.
 */
package com.selrofen.enterprise.notifications

import android.app.NotificationChannel
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.core.app.NotificationCompat

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.notificationManager

import timber.log.Timber

class IncomingCallNotification(context: Context, vGroupID: String, description: String) : Notification {
    override val id = NotificationManager.NOTIFICATION_ID_INCOMING_CALL
    override val tag = "IncomingCallNotification"
    override val notification: android.app.Notification

    init {
        val appName = context.getString(R.string.app_name)
        val title = context.getString(R.string.notification_incoming_call_description, appName)

        // Before Android N the notification header does not show the app name, so it is prefixed
        // to the flavor text. From N on, only the flavor text is used.
        val sub = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else {
            BuildUtils.getBuildFlavorText()
        }

        // This channel id must equal the one created in installIncomingCallChannel, because on O
        // and later a notification posted to a channel that was never created is not shown. The
        // vibration pattern starts with a 0 ms delay, then alternates 1000 ms on and 1000 ms off
        // over 35 entries, about 35 s in all. setTimeoutAfter removes the notification after 30
        // 000 ms.
        val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.calls.incoming")
            .setSmallIcon(R.drawable.ic_call_white)
            .setContentTitle(title)
            .setContentText(description)
            .setSubText(sub)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setTimeoutAfter(TimeUnit.SECONDS.toMillis(30))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(
                longArrayOf(
                    0L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L,
                    1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L,
                    1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L,
                    1000L, 1000L, 1000L, 1000L, 1000L, 1000L
                )
            )
            .setDeleteIntent(CallActionReceiver.getDismissIntent(context, vGroupID))

        // Each action label is wrapped in a span covering the whole text. The span is coloured
        // from its own theme attribute, resolved against this context.
        var acceptText = context.getString(R.string.notification_action_answer)
        val acceptSpan = SpannableString(acceptText).also {
            it.setSpan(ForegroundColorSpan(ViewUtil.getAttributeColor(context, R.attr.utility_2)), 0, it.length, 0)
        }
        builder.addAction(R.drawable.ic_call_white, acceptSpan, CallActionReceiver.getAcceptIntent(context, vGroupID))

        var declineText = context.getString(R.string.notification_action_decline)
        val declineSpan = SpannableString(declineText).also {
            it.setSpan(ForegroundColorSpan(ViewUtil.getAttributeColor(context, R.attr.utility_1)), 0, it.length, 0)
        }
        builder.addAction(R.drawable.ic_call_end, declineSpan, CallActionReceiver.getDeclineIntent(context, vGroupID))

        // Sound and ring stream are also written onto the built object, for devices that have no
        // channels. From O on, the same audio attributes given to the channel are set here too.
        notification = builder.build()
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        notification.audioStreamType = AudioManager.STREAM_RING
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.audioAttributes = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_RING)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
    }

    companion object {
        /**
         * Registers the incoming-call channel. On a device where this id already exists,
         * createNotificationChannel only updates the name and description. Changes to sound,
         * vibration or importance here therefore do not reach existing installs.
         */
        fun installIncomingCallChannel(context: Context) {
            Timber.d("Installing incoming call notification channel")

            val channelTitle = context.getString(R.string.notification_channel_incoming_calls_title)
            val channel = NotificationChannel(
                "com.selrofen.enterprise.calls.incoming",
                channelTitle,
                android.app.NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = context.getString(R.string.notification_channel_incoming_calls_desc)
            channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            channel.vibrationPattern =
                longArrayOf(
                    0L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L,
                    1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L,
                    1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L, 1000L,
                    1000L, 1000L, 1000L, 1000L, 1000L, 1000L
                )

            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_RING)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )

            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setShowBadge(false)

            context.notificationManager.createNotificationChannel(channel)
        }
    }
}
