/*
 * Shows an alert under the network error title that explains how the login result changed WOA, and
 * restarts the app once the user taps OK.
 */
package com.selrofen.enterprise.registration

import android.content.DialogInterface

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.registration.LoginResult

class WoaAlertRunnable(private val activity: AuthenticationActivity, private val result: LoginResult) : Runnable {

    override fun run() {
        // The first true flag wins, checked in the order unsupported, disabled, updated; a result
        // with none of them set falls back to the force-enabled message.
        var dialogMessage: String = when {
            result.woaUnsupported -> activity.getString(R.string.dialog_message_woa_unsupported)
            result.woaDisabled -> activity.getString(R.string.dialog_message_woa_disabled)
            result.woaUpdated -> activity.getString(R.string.dialog_message_woa_config_changed)
            else -> activity.getString(R.string.dialog_message_woa_force_enabled)
        }
        val errorTitle = activity.getString(R.string.dialog_title_network_error)
        activity.showAlert(errorTitle, dialogMessage, true,
                activity.getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { _, _ -> (activity.application as App).restartApp() })
    }

}
