/*
 * Shows the account-already-exists choice: the continue button reports to a host that implements
 * Callback, and the help button opens a support link in whatever app can view it.
 */
package com.selrofen.enterprise.registration.refactor.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

/**
 * Dialog shown when the user tries to submit a new network request on an existing account
 */
class AccountAlreadyExistsDialog : BaseRegistrationDialog() {
    private var callback: Callback? = null

    interface Callback {
        fun onContinueToNewDeviceLoginClicked(accountAlreadyExistsDialog: AccountAlreadyExistsDialog)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback is kept only when the attaching context implements Callback; otherwise it
        // stays null and continue clicks do nothing.
        if (context is Callback) {
            callback = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        // Passing false means the inflated view is not added to parent here; parent only supplies
        // layout parameters.
        val view = layoutInflater.inflate(R.layout.dialog_account_already_exists, parent, false).apply {
            findViewById<Button>(R.id.continueButton).setOnClickListener {
                // The qualified this is needed because inside apply the plain this is the inflated
                // View, not the dialog.
                callback?.onContinueToNewDeviceLoginClicked(this@AccountAlreadyExistsDialog)
            }

            findViewById<Button>(R.id.helpButton).setOnClickListener {
                val helpLink = getString(R.string.selrofen_support_why_is_my_account_taken)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(helpLink)
                // Without an app that can view the link, startActivity would throw
                // ActivityNotFoundException, so the click is skipped instead.
                if (intent.resolveActivity(context.packageManager) != null) {
                    startActivity(intent)
                }
            }
        }

        return view
    }

    companion object {
        fun create(): AccountAlreadyExistsDialog {
            return AccountAlreadyExistsDialog()
        }
    }
}
