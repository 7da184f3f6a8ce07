/*
 * TextWatcher that enables the dialog's positive button only while the input holds text other than
 * whitespace.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils

class EditNameTextWatcher(private val dialog: androidx.appcompat.app.AlertDialog, private val input: android.widget.EditText) : android.text.TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val text = input.text.toString()
        // Every char at or below a space is trimmed. For example, "  \t" becomes empty, so the
        // button is disabled.
        val value = text.trim { it <= ' ' }
        button.isEnabled = !TextUtils.isEmpty(value)
    }
}
