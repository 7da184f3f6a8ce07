package com.selrofen.enterprise.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.DialogFragment
import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

/**
 * Update dialog
 * There are 2 types of update - update required and update available
 * - If update is required, the dialog cannot be dismissed except to close the app
 * - If update is available, it is for information only and dismisses the dialog when ok is clicked
 *
 */
class UpdateDialogFragment : DialogFragment() {

    companion object {
        const val EXTRA_REQUIRED = "required"

        @JvmStatic
        fun newInstance(required: Boolean): UpdateDialogFragment {
            val fragment = UpdateDialogFragment()
            val args = Bundle()
            args.putBoolean(EXTRA_REQUIRED, required)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Both flags are cleared whenever the dialog is built, including on recreation, so a pending
     * notice is consumed once shown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // clear the update available and update required flags in shared preferences
        SharedPreferencesHelper.getDefaultSharedPreferences(activity)
            .edit()
            .putBoolean("update_available", false)
            .putBoolean("update_required", false)
            .apply()

        // Missing arguments fall back to the dismissible update-available notice.
        val required = arguments?.getBoolean(EXTRA_REQUIRED, false) ?: false
        val appName = getString(R.string.app_name)

        return if (required) {
            createUpdateRequiredDialog(appName)
        } else {
            createUpdateAvailableDialog(appName)
        }
    }

    /**
     * Create the notice to select if an update is required
     * This notice is not cancelable; clicking "OK" or pressing back closes the app
     */
    private fun createUpdateRequiredDialog(appName: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_notice)
            .setMessage(getString(R.string.update_is_required,
                                  appName,
                                  appName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                closeApp()
            }
            .setCancelable(false)
            .setOnCancelListener { closeApp() }
            .setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back leaves the app instead of just hiding the notice, so a required update
                    // cannot be skipped.
                    closeApp()
                }
                // Returning true consumes every key event, not only back, so no key reaches other
                // handlers while this is shown.
                true
            }
        return builder.create().apply {
            // Outside taps are blocked too, leaving OK or back as the only exits.
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Creates the notice to select if an update is available
     */
    private fun createUpdateAvailableDialog(appName: String): AlertDialog {
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.dialog_title_notice)
            .setMessage(getString(R.string.update_is_available,
                                  appName))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                dismiss()
                // remove update available boolean from shared preferences
                SharedPreferencesHelper.getDefaultSharedPreferences(activity)
                    .edit()
                    .putBoolean("update_available", false)
                    .apply()
            }
        return builder.create()
    }

    /**
     * Close the app via SelrofenEnterpriseUtil.logout
     */
    private fun closeApp() {
        // Dismissed before logout so the dialog is not left attached while the app closes.
        dismiss()
        SelrofenEnterpriseUtil.logout(activity)
    }
}
