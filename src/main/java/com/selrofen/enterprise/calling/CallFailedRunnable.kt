/*
 * Handles a failed call by turning off the proximity sensor and showing an alert built from the
 * error's text. An SSO_REAUTH error gets a session-expired title, and its OK handler sends the
 * user to login. Every other error gets a generic error title, and its OK handler finishes the
 * activity.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface
import com.selrofen.calling.CallError
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

internal class CallFailedRunnable(private val callActivity: CallActivity, private val callError: CallError) : Runnable {
    override fun run() {
        callActivity.enableProximitySensor(false)
        if (callError == CallError.SSO_REAUTH) {
            callActivity.showAlert(
                callActivity.getString(R.string.dialog_title_sso_session_expired),
                with(callActivity) { callError.toErrorString(false) },
                true,
                callActivity.getString(android.R.string.ok),
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    ValidSessionActivity.didBypassReauthentication = false
                    callActivity.uiLogin(true, false)
                })
        } else {
            callActivity.showAlert(
                callActivity.getString(R.string.dialog_title_error),
                with(callActivity) { callError.toErrorString(false) },
                true,
                callActivity.getString(android.R.string.ok),
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    callActivity.finish()
                })
        }
    }
}
