/*
 * Builds a low-priority notice that a file export finished, titled with the file name; tapping it
 * opens the exported file in a viewer. Non-production builds also get a share action that opens a
 * chooser for the same file. That action is added only when some activity can handle the chooser.
 * Unlike the other notifications here, the Notification is built once at the end of the
 * constructor and stored, so the builder cannot change it later.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils

class FileExportCompletedNotification(context: Context, fileName: String, uri: Uri, mimeType: String) : Notification {
    override val id: Int = NotificationManager.NOTIFICATION_ID_EXPORT_COMPLETED

    override val tag: String = FileExportCompletedNotification::class.java.simpleName

    /**
     * Assigned only at the end of init, after the optional share action has been added to the
     * builder.
     */
    override val notification: android.app.Notification

    init {
        val appName = context.getString(R.string.app_name)
        val content = context.getString(R.string.export_completed)
        val subText: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else {
            BuildUtils.getBuildFlavorText()
        }
        val viewFileIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Gives the receiving viewer read access to the uri, which it might not be able to
            // open otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val pendingIntentFlags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        // Request code 0 is also used for the share action. The two remain distinct PendingIntents
        // because their intents have different actions.
        val pendingViewIntent = PendingIntent.getActivity(context, 0, viewFileIntent, pendingIntentFlags)
        val sendFileIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        // Wraps the send intent so the user picks a target app each time, with the share string as
        // the chooser title.
        val sendFileDialogIntent = Intent.createChooser(sendFileIntent, context.getString(R.string.share_content_title))
        val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.server")
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(fileName)
                .setContentText(content)
                .setSubText(subText)
                .setTicker(content)
                .setContentIntent(pendingViewIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
        // The check keeps an action off the notification when no app can show the chooser, so the
        // button never opens nothing.
        if (!BuildUtils.isProductionVariant() && sendFileDialogIntent.resolveActivity(context.packageManager) != null) {
            // FLAG_IMMUTABLE exists only from API 23 (M); below that only FLAG_UPDATE_CURRENT is passed.
            val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }
            val pendingSendIntent = PendingIntent.getActivity(context, 0, sendFileDialogIntent, flags)
            val shareAction = NotificationCompat.Action.Builder(
                    R.drawable.ic_send,
                    context.getString(R.string.share),
                    pendingSendIntent
            ).build()
            builder.addAction(shareAction)
        }
        notification = builder.build()
    }
}
