/*
 * Handles notice that the password was changed outside the app. It disconnects the app's
 * switchboard first, then shows an alert with an empty title whose OK button resets the app
 * through resetApp(true).
 */
package com.selrofen.enterprise.registration

import android.content.DialogInterface

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R

class PasswordChangedRunnable(private val activity: AuthenticationActivity) : Runnable {

    override fun run() {
        App.appContext.switchboard.disconnect()
        val alertMessage = activity.getString(R.string.msg_password_changed_externally)
        activity.showAlertDialog("", alertMessage, true,
                activity.getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { _, _ -> (activity.application as App).resetApp(true) })
    }

}
