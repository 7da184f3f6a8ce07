/*
 * Shows a dialog with one numeric field and passes the parsed value to a callback the caller sets.
 * The callback is a plain field set through setCallback, not stored in the arguments. It is
 * therefore not saved with the fragment state, and a recreated instance has no callback until
 * setCallback runs again.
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
 * Asks for a whole number. OK hands it to the [Callback]; an empty or invalid entry is ignored.
 */
class NumberInputDialogFragment : DialogFragment() {

    interface Callback {
        fun onValueEntered(expiredTime: Long)
    }

    companion object {
        @JvmStatic
        fun newInstance(): NumberInputDialogFragment = NumberInputDialogFragment()
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val input = EditText(context).apply {
            // TYPE_CLASS_NUMBER without sign or decimal flags brings up a digit keyboard for whole
            // non-negative numbers.
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.dialog_hint_enter_number)
        }
        val padding = context.resources.getDimensionPixelSize(R.dimen.input_dialog_padding)
        val container = FrameLayout(context).apply {
            // The bottom padding is 0, since the dialog's buttons follow directly below the field.
            setPadding(padding, padding, padding, 0)
            addView(input)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.dialog_title_enter_number)
            .setView(container)
            .setPositiveButton(R.string.dialog_button_ok) { dialog, _ ->
                input.text?.toString()?.trim()?.toLongOrNull()?.let { callback?.onValueEntered(it) }
                // The trimmed text is parsed with toLongOrNull. For example, " 42 " gives 42,
                // while an empty entry or a number beyond the Long range gives null and skips the
                // callback. The dialog closes in every case.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .create()
    }
}
