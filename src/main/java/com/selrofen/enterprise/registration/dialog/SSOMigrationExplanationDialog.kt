/*
 * Explains the SSO migration steps and forwards the Continue tap to a Listener. The listener is
 * found as in MasterKeyConfirmationDialog: the activity context in onAttach, then a parent
 * fragment in onCreate, which takes precedence. The two step-1 texts are filled at inflation by
 * inserting the app name into format strings.
 */
package com.selrofen.enterprise.registration.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.R
import kotlinx.android.synthetic.main.fragment_registration_sso_migration_explanation.view.*

class SSOMigrationExplanationDialog : BaseRegistrationDialog() {

    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parentFragment?.let {
            if (it is Listener) {
                listener = it
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if ((listener == null) && (context is Listener)) {
            listener = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.fragment_registration_sso_migration_explanation, parent, false).apply {

            continueButton.setOnClickListener {
                // Continue does not dismiss the dialog; the listener gets this instance to close
                // it, and without a listener the tap is ignored.
                listener?.onSSOMigrationExplanationContinueClicked(this@SSOMigrationExplanationDialog)
            }

            // String.format puts the app name where a specifier such as %s appears; a pattern
            // without one is shown unchanged.
            step1Header.text = String.format(getString(R.string.sso_migration_step1_header), getString(R.string.app_name))
            step1Explanation.text = String.format(getString(R.string.sso_migration_step1_explanation), getString(R.string.app_name))
        }
    }

    interface Listener {
        fun onSSOMigrationExplanationContinueClicked(ssoMigrationExplanationDialog: SSOMigrationExplanationDialog)
    }

    companion object {
        fun newInstance() = SSOMigrationExplanationDialog()
    }
}
