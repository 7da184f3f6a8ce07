/*
 * Builds a notification telling the user that a call could not go ahead because the app version is
 * outdated. Where a tap leads depends on the build. In production builds that are not enterprise,
 * it opens the store listing for this package. If no activity can handle that URL, it falls back
 * to the dashboard, and all other builds go straight there. The intent, PendingIntent and
 * notification are all built once, in the constructor.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.util.BuildUtils

class IncompatibleCallNotification(context: Context) : Notification {
    override val id: Int = NotificationManager.NOTIFICATION_ID_INCOMPATIBLE_CALL
    override val tag: String = "IncompatibleCallNotification"
    override val notification: android.app.Notification

    init {
        val appName = context.getString(R.string.app_name)
        val contentTitle = context.getString(R.string.notification_call_mismatch_title)
        val description: String = context.getString(R.string.dialog_message_call_version_outdated)

        val sub = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
        } else {
            BuildUtils.getBuildFlavorText()
        }

        var intent: Intent

        // Point to the store listing when possible, otherwise fall back to the dashboard
        if (BuildUtils.isProductionVariant() && !SelrofenCore.isEnterprise()) {
            val appStoreUrl = context.getString(R.string.play_store_update_url, "com.selrofen.enterprise")
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appStoreUrl)
            // resolveActivity returns null when no installed activity can handle the VIEW intent
            // for the store URL.
            if (context.packageManager == null || intent.resolveActivity(context.packageManager) == null) {
                intent = Intent(context, DashboardListActivity::class.java)
                // Using the current time as the action makes each dashboard intent distinct. With
                // request code 0 and FLAG_UPDATE_CURRENT, this yields a fresh PendingIntent
                // instead of updating an earlier one.
                intent.action = System.currentTimeMillis().toString()
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        } else {
            intent = Intent(context, DashboardListActivity::class.java)
            intent.action = System.currentTimeMillis().toString()
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_UPDATE_CURRENT
        // alone.
        val flagImmutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flagImmutable)

        // Posts to the same channel id as LoggedOutNotification. setAutoCancel removes the
        // notification once it is tapped.
        val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.server")
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle(contentTitle)
            .setContentText(description)
            .setSubText(sub)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)

        notification = builder.build()
    }
}
