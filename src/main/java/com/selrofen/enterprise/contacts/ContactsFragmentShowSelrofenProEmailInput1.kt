/*
 * Text watcher that enables a dialog's OK button only while the field holds a valid email address,
 * rechecking after every edit.
 */
package com.selrofen.enterprise.contacts

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

class ContactsFragmentShowSelrofenProEmailInput1(private val okButton: Button, private val input: EditText) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        val email = input.text.toString()
        // The text is trimmed before the check, so leading or trailing spaces alone never disable
        // the button.
        okButton.isEnabled = SelrofenEnterpriseUtil.isValidEmail(email.trim())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
