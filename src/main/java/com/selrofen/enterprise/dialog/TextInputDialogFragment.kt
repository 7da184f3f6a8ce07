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
 * Asks for a line of text, e.g. a deep link to test. OK hands the text to the [callback], which
 * closes the dialog when it is done with it.
 */
class TextInputDialogFragment : DialogFragment() {

    interface Callback {
        fun onTextEntered(text: String)
    }

    companion object {
        @JvmStatic
        fun newInstance(): TextInputDialogFragment = TextInputDialogFragment()
    }

    var callback: Callback? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setHint(R.string.dialog_hint_enter_text)
        }
        val padding = context.resources.getDimensionPixelSize(R.dimen.input_dialog_padding)
        val container = FrameLayout(context).apply {
            setPadding(padding, padding, padding, 0)
            addView(input)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.dialog_title_enter_text)
            .setView(container)
            .setPositiveButton(R.string.dialog_button_ok, null)
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .create()
            .apply {
                // The positive button is wired after showing, so the dialog stays open until the
                // callback dismisses it.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        val text = input.text?.toString()?.trim() ?: ""
                        if (text.isNotEmpty()) {
                            callback?.onTextEntered(text)
                        }
                    }
                }
            }
    }
}
