/*
 * Shows a yes/no dialog asking whether the user signed in, with the app name in the message.
 * newInstance stores a content sync flag in the arguments. Choosing yes opens
 * OnboardNewDeviceActivity with that flag as an intent extra. Either answer dismisses the dialog,
 * and when the host is OnboardNewDeviceActivity that host is finished first.
 */
package com.selrofen.enterprise.settings

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R

class DeviceSyncPromptDialogFragment : DialogFragment() {

    companion object {
        /**
         * Serves as both the argument key and the intent extra key read by
         * OnboardNewDeviceActivity.
         */
        private const val EXTRA_SUPPORTS_CONTENT_SYNC = "enableContentSync"

        @JvmStatic
        fun newInstance(
            supportsContentSync: Boolean = false
        ): DeviceSyncPromptDialogFragment {
            val fragment = DeviceSyncPromptDialogFragment()
            val args = Bundle()
            args.putBoolean(EXTRA_SUPPORTS_CONTENT_SYNC, supportsContentSync)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // For same button listener logic
        val listener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { di, button ->

            val answeredName = (activity is OnboardNewDeviceActivity)
            // The listener runs for both buttons, so the host is finished whether the user answers
            // yes or no.
            if(answeredName) {
                activity?.finish()
            }

            if (button == DialogInterface.BUTTON_POSITIVE) {
                // User presses "Yes" button
                val intent = Intent(context, OnboardNewDeviceActivity::class.java)
                // Falls back to false when the arguments are missing.
                intent.putExtra(EXTRA_SUPPORTS_CONTENT_SYNC, arguments?.getBoolean(EXTRA_SUPPORTS_CONTENT_SYNC, false) ?: false)
                startActivity(intent)
            }
            dismiss()
        }

        return AlertDialog.Builder(activity!!)
            .setTitle(getString(R.string.dialog_title_did_you_sign_in))
            .setMessage(getString(R.string.dialog_message_device_sync_prompt, getString(R.string.app_name)))
            .setPositiveButton(getString(R.string.dialog_button_approve), listener)
            .setNegativeButton(getString(R.string.dialog_button_deny), listener)
            .create()
    }
}
