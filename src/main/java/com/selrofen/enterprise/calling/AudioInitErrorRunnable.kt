/*
 * Shows an error alert when call audio cannot be initialised. Its OK handler disconnects from the
 * active call through the call manager rather than finishing the activity itself.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface
import com.selrofen.enterprise.R

internal class AudioInitErrorRunnable(private val callActivity: CallActivity) : Runnable {
    override fun run() {
        callActivity.showAlert(
            callActivity.getString(R.string.dialog_title_error),
            callActivity.getString(R.string.call_error_unable_to_init_audio),
            true,
            callActivity.getString(R.string.dialog_button_ok),
            DialogInterface.OnClickListener { _, _ ->
                callActivity.callManager.disconnectFromActiveCall()
            }
        )
    }
}
