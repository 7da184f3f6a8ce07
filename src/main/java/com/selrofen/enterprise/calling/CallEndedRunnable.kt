/*
 * Decides what the call screen does when a call ends. A pending switch to a new call takes
 * priority and reconnects instead of closing. Otherwise the proximity sensor is turned off, and
 * the activity shows an error dialog, shows a meeting-ended alert, or finishes at once.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface
import com.selrofen.calling.CallError
import com.selrofen.calling.connection.CallState
import com.selrofen.enterprise.R
import timber.log.Timber

internal class CallEndedRunnable(
    private val callActivity: CallActivity,
    private val callError: CallError,
    private val state: CallState
) : Runnable {
    override fun run() {
        if (callActivity.joiningNewCall) {
            // Reset before reconnecting, so the next call end is handled as a normal end rather
            // than starting another reconnect.
            callActivity.joiningNewCall = false

            callActivity.updateDisposable?.dispose()
            callActivity.dismissProgressDialog()

            callActivity.connectToCall(true)
            return
        }

        callActivity.enableProximitySensor(false)
        if (callError != CallError.NO_ERROR) {
            callActivity.showCallErrorDialog(callError)
        } else {
            // Only a user who did not start the call, in a chat that is not private, sees the
            // meeting-ended alert; otherwise the activity finishes at once.
            if (!callActivity.convo.isPrivateChat && state.userID != state.initiator) {
                Timber.d("Showing meeting ended dialog")
                callActivity.showAlert(
                    callActivity.getString(R.string.dialog_title_meeting_end),
                    callActivity.getString(R.string.dialog_message_meeting_end),
                    true,
                    callActivity.getString(android.R.string.ok),
                    DialogInterface.OnClickListener { di, _ ->
                        di.dismiss()
                        callActivity.finish()
                    })
            } else {
                callActivity.finish()
            }
        }
    }
}
