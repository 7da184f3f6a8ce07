/*
 * Shows a two-button dialog prompting the user to secure their account. The positive button opens
 * ChangePasswordActivity, and both buttons then dismiss the dialog. It takes no arguments, so
 * newInstance only constructs it.
 */
package com.selrofen.enterprise.settings

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.ChangePasswordActivity

import kotlin.jvm.JvmStatic

/**
 * DialogFragment in response to ATO messages being received.
 */
class AtoDenyDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // One listener serves both buttons and tells them apart by which. The negative button only
        // reaches dismiss().
        val click = DialogInterface.OnClickListener { dialog, which ->

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // craft Intent to launch Change Password screen
                val intent = Intent(context, ChangePasswordActivity::class.java)
                // Started before dismiss(), while the fragment is still attached and its context
                // is available.
                startActivity(intent)
            }

            dismiss()
        }

        return AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.dialog_title_secure_your_account))
                .setMessage(getString(R.string.dialog_message_ato_deny_prompt))
                .setPositiveButton(getString(R.string.dialog_button_change_password), click)
                .setNegativeButton(getString(R.string.dialog_button_cancel), click)
                .create()
    }

    companion object {

        @JvmStatic
        fun newInstance(): AtoDenyDialogFragment {

            return AtoDenyDialogFragment()
        }
    }
}
