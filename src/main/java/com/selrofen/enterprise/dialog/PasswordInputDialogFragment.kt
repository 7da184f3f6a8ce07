/*
 * Shows a masked text field and hands the entry to a callback set through setCallback. The
 * callback is a plain field, so it is not restored when the fragment is recreated. Unlike the
 * number dialog, OK forwards whatever was typed, including an empty string, and leaves every check
 * to the callback.
 */
package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R

/**
 * Asks for the account password to confirm an action. OK hands the entry to the [Callback], which
 * checks it.
 */
class PasswordInputDialogFragment : DialogFragment() {

    interface Callback {
        fun onPasswordEntered(password: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(): PasswordInputDialogFragment = PasswordInputDialogFragment()
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val input = EditText(context).apply {
            // The password variation masks the typed characters, and it takes effect only together
            // with TYPE_CLASS_TEXT.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setHint(R.string.dialog_hint_enter_password)
        }
        val padding = context.resources.getDimensionPixelSize(R.dimen.input_dialog_padding)
        val container = FrameLayout(context).apply {
            setPadding(padding, padding, padding, 0)
            addView(input)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.dialog_title_enter_password)
            .setView(container)
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ ->
                val password = input.text?.toString() ?: ""
                // The dialog is dismissed before the callback runs. The text is passed untrimmed,
                // and with no callback set the entry is dropped.
                dialog.dismiss()
                callback?.onPasswordEntered(password)
            }
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .create()
    }
}
