/*
 * Creates the PendingIntents behind the call notification's buttons and handles the ones routed
 * back here as broadcasts. Accept and return-to-call open CallActivity directly. Decline, end and
 * dismiss target this receiver with an action of the form constant, hyphen, group ID. onReceive
 * strips the group suffix and reads the group and event extras. It then hands off to a process
 * method that either starts CallActivity or acts on the active session's call manager.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.selrofen.enterprise.App
import com.selrofen.enterprise.calling.CallActivity
import timber.log.Timber

/**
 * Broadcast receiver of events from the current call notification.
 */
class CallActionReceiver : BroadcastReceiver() {

    companion object {

        fun getAcceptIntent(context: Context, vGroupID: String): PendingIntent = PendingIntent.getActivity(
            context, 0,
            CallActivity.intentForAnswerCall(context, vGroupID),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )

        fun getDeclineIntent(context: Context, vGroupID: String): PendingIntent =
            getPendingIntent(context, CALL_ACTION_DECLINE, vGroupID)

        fun getReturnToCallIntent(context: Context, vGroupID: String, eventID: String): PendingIntent =
            PendingIntent.getActivity(
                context, 0,
                CallActivity.intentForJoinCall(context, vGroupID, eventID),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )

        fun getEndIntent(context: Context, vGroupID: String): PendingIntent =
            getPendingIntent(context, CALL_ACTION_END, vGroupID)

        fun getDismissIntent(context: Context, vGroupID: String): PendingIntent =
            getPendingIntent(context, CALL_ACTION_DISMISS, vGroupID)

        private fun getPendingIntent(context: Context, action: String, vGroupID: String, eventID: String? = null): PendingIntent {
            // Every request code here is 0, so appending the group ID makes the action, and with
            // it the PendingIntent identity, differ per group; FLAG_UPDATE_CURRENT then cannot
            // overwrite one group's extras with another's.
            val intent = Intent("$action-$vGroupID").apply {
                setClass(context, CallActionReceiver::class.java)
                putExtra(CALL_EXTRA_VGROUPID, vGroupID)
                // No caller passes an event ID, so this extra is null and onReceive reads it as an
                // empty string.
                putExtra(CALL_EXTRA_EVENTID, eventID)
            }
            return PendingIntent.getBroadcast(context, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action == null) {
            Timber.e("Ignoring null intent")
            return
        }
        // The action is non-null after the check above. For example,
        // com.selrofen.enterprise.call.action.end-g42 yields the end constant. The constants
        // contain no hyphen, so cutting at the first one is exact even when the group ID has
        // hyphens.
        val action = intent.action!!.substringBefore("-")
        // Missing extras become empty strings rather than null.
        val vGroupID = intent.getStringExtra(CALL_EXTRA_VGROUPID) ?: ""
        val eventID = intent.getStringExtra(CALL_EXTRA_EVENTID) ?: ""

        Timber.i("Received action: $action for vGroupID: $vGroupID")
        when (action) {
            CALL_ACTION_RETURN_TO_CALL -> processReturnToCallAction(context, vGroupID, eventID)
            CALL_ACTION_ACCEPT -> processAcceptCallAction(context, vGroupID)
            CALL_ACTION_DECLINE -> processDeclineCallAction(context, vGroupID)
            CALL_ACTION_END -> processEndCallAction(context, vGroupID)
        }
    }

    private fun processAcceptCallAction(context: Context, vGroupID: String) {
        context.startActivity(CallActivity.intentForAnswerCall(context, vGroupID))
    }

    private fun processDeclineCallAction(context: Context, vGroupID: String) {
        // Does nothing when there is no active session or it has no call manager.
        App.appContext.sessionManager.activeSession?.callManager?.rejectPendingCall()
    }

    private fun processReturnToCallAction(context: Context, vGroupID: String, eventID: String) {
        Timber.i("Returning to call for $vGroupID")
        context.startActivity(CallActivity.intentForJoinCall(context, vGroupID, eventID))
    }

    private fun processEndCallAction(context: Context, vGroupID: String) {
        val callManager = App.appContext.sessionManager.activeSession?.callManager
        // A null call manager does not equal true, so with no session the else branch runs and
        // only the background-call notification is cleared.
        if (callManager?.isOnCall == true) {
            callManager.disconnectFromActiveCall()
        }
        else {
            App.appContext.notificationManager.cancelBackgroundCall()
        }
    }
}
