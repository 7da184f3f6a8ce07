/*
 * Connects the activity to a call by one of three routes, checked in a fixed order: answering a
 * pending call, starting a new call for the conversation, or joining an existing call by event ID.
 * The activity is registered as the call manager's event listener first, so events raised while
 * connecting reach it. Each route returns a CallError. On success the state-update listener is
 * started; on failure onCallFailed is posted to the UI thread. If no route applies, UNKNOWN_ERROR
 * is reported.
 */
package com.selrofen.enterprise.calling

import com.selrofen.calling.CallError
import timber.log.Timber

internal class ConnectToCallTask(
    private val callActivity: CallActivity,
    private val isAnsweringPendingCall: Boolean,
    private val useTCPCalling: Boolean,
    private val audioOnlyCall: Boolean,
    private val startWithAudio: Boolean,
    private val startWithVideo: Boolean,
    private val isNewCall: Boolean,
    private val joinEventID: String?
) : Runnable {
    override fun run() {
        Timber.i("Setting active call event listener before connecting")
        callActivity.callManager.setActiveCallEventListener(callActivity)

        // Answering wins over the other flags: if isAnsweringPendingCall and isNewCall are both
        // true, only answerPendingCall runs.
        if (isAnsweringPendingCall) {
            Timber.i("Answering pending call")
            val error = callActivity.callManager.answerPendingCall(
                useTCPCalling,
                audioOnlyCall,
                startWithAudio,
                startWithVideo
            )
            if (error != CallError.NO_ERROR) {
                Timber.e("Unable to answer the call")
                callActivity.runOnUiThread { callActivity.onCallFailed(error) }
            } else {
                // Called directly on the thread running this task, unlike the failure path, which
                // goes through runOnUiThread.
                callActivity.initStateUpdateListener()
            }
            return
        }

        if (isNewCall) {
            Timber.i("Starting new call")
            val error = callActivity.callManager.startNewCall(
                callActivity.convo.vGroupID,
                callActivity.convo.allUsers.map { it.serverIDHash },
                useTCPCalling,
                audioOnlyCall,
                startWithAudio,
                startWithVideo
            )
            if (error != CallError.NO_ERROR) {
                Timber.e("Unable to start the call")
                callActivity.runOnUiThread { callActivity.onCallFailed(error) }
            } else {
                callActivity.initStateUpdateListener()
            }
            return
        }

        // A null or empty event ID skips this route and falls through to the UNKNOWN_ERROR report
        // below.
        if (joinEventID != null && joinEventID.isNotEmpty()) {
            Timber.i("Joining existing call")
            val error = callActivity.callManager.joinExistingCall(
                callActivity.convo.vGroupID,
                joinEventID,
                useTCPCalling,
                audioOnlyCall,
                startWithAudio,
                startWithVideo
            )
            if (error != CallError.NO_ERROR) {
                Timber.e("Unable to join the call")
                callActivity.runOnUiThread { callActivity.onCallFailed(error) }
            } else {
                callActivity.initStateUpdateListener()
            }
            return
        }

        Timber.e("Unable to route user into any call, exiting")
        callActivity.runOnUiThread { callActivity.onCallFailed(CallError.UNKNOWN_ERROR) }
    }
}
