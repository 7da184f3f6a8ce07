/*
 * Builds a warning dialog whose message inserts the app name three times into a format string.
 * Confirming with the checkbox ticked stores a true flag under PREF_HIDE_ROOT_DIALOG in default
 * shared preferences before dismissing. The other button calls SelrofenEnterpriseUtil.logout
 * instead.
 */
package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

/**
 * The root warning dialog
 *
 */
class RootWarningDialogFragment : DialogFragment() {

    companion object {
        /**
         * Preference key written only when the user ticks the checkbox and confirms; this class
         * never reads it.
         */
        const val PREF_HIDE_ROOT_DIALOG = "hideRootDialog"

        @JvmStatic
        fun newInstance(): RootWarningDialogFragment {
            return RootWarningDialogFragment()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = LayoutInflater.from(activity)
        // Inflated with no parent because the AlertDialog attaches the view itself through
        // setView.
        val view = inflater.inflate(R.layout.dialog_root_warning, null, false)
        val hideDialogCheckbox = view.findViewById<AppCompatCheckBox>(R.id.hideRootWarningCheckbox)
        // The same app name fills up to three placeholders in the warning format string.
        view.findViewById<TextView>(R.id.rootWarningText).text =
            String.format(getString(R.string.msg_device_root_warning),
                          getString(R.string.app_name),
                          getString(R.string.app_name),
                          getString(R.string.app_name))
        // requireActivity throws when the fragment is detached; the other calls here pass the
        // nullable activity instead.
        val dialog: AlertDialog = AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.dialog_title_root_warning))
            .setView(view)
            .setPositiveButton(getString(R.string.dialog_button_I_understand)) { dialog1, _ ->
                if (hideDialogCheckbox.isChecked) {
                    SharedPreferencesHelper.getDefaultSharedPreferences(activity)
                        .edit().putBoolean(PREF_HIDE_ROOT_DIALOG, true).apply()
                }
                dialog1.dismiss()
            }
            .setNegativeButton(getString(R.string.dialog_button_logout)) { _, _ ->
                SelrofenEnterpriseUtil.logout(activity)
            }.setCancelable(false)
            .create()
        dialog.setCancelable(false)
        return dialog
    }
}
