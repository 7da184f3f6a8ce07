/*
 * Restarts the app when it receives an explicit restart broadcast, calling through the App
 * application object; getRestartIntent builds the PendingIntent that sends that broadcast to this
 * receiver.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.selrofen.enterprise.App
import timber.log.Timber

/**
 * Restart the Android app after receiving this action.
 */
const val RESTART_ACTION = "com.selrofen.enterprise.notification.action.restart"

class RestartAppReceiver : BroadcastReceiver() {
    companion object {
        fun getRestartIntent(context: Context): PendingIntent {
            val intent: Intent = Intent(RESTART_ACTION)
            intent.setClass(context, RestartAppReceiver::class.java)
            // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_CANCEL_CURRENT
            // alone, which cancels any earlier PendingIntent for request code 0 and this intent
            // before making a new one.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            }  else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
            return PendingIntent.getBroadcast(context, 0, intent, flags)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action: String
        if (intent!= null && intent.action != null) {
            action = intent.action!!
            Timber.i("Received action: $action")
            // Actions other than RESTART_ACTION are logged and otherwise ignored.
            when(action) {
                RESTART_ACTION -> processRestartAction(context)
            }
        } else Timber.e("Ignoring null intent")
    }

    private fun processRestartAction(context: Context) {
        Timber.i("Restarting app")
        val androidContext = context.applicationContext
        // The application object must be App; any other type makes this cast throw
        // ClassCastException.
        val selrofenAppContext = androidContext as App
        selrofenAppContext.restartApp()
    }
}
