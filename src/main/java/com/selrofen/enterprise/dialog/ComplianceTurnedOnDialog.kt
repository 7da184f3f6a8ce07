package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.selrofen.enterprise.R

/**
 * Tells the user that the network turned compliance mode on, so messages are retained for the
 * network. When the username does not meet the compliance rules the user is told that too.
 */
class ComplianceTurnedOnDialog : DialogFragment() {

    companion object {
        private const val TAG = "ComplianceTurnedOnDialog"
        private const val EXTRA_USERNAME_INVALID = "usernameInvalid"

        /**
         * Shows the notice unless it is already showing.
         */
        fun showDialog(fragmentManager: FragmentManager, usernameInvalid: Boolean) {
            if (fragmentManager.findFragmentByTag(TAG) != null || fragmentManager.isStateSaved) {
                return
            }
            ComplianceTurnedOnDialog().apply {
                arguments = Bundle().apply { putBoolean(EXTRA_USERNAME_INVALID, usernameInvalid) }
            }.show(fragmentManager, TAG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val usernameInvalid = arguments?.getBoolean(EXTRA_USERNAME_INVALID, false) ?: false
        val appName = getString(R.string.app_name)
        val message = if (usernameInvalid) {
            getString(R.string.dialog_message_compliance_turned_on_username_invalid, appName)
        } else {
            getString(R.string.dialog_message_compliance_turned_on, appName)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_compliance_turned_on)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ -> dialog.dismiss() }
            .create()
    }
}
