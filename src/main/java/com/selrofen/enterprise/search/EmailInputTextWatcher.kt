package com.selrofen.enterprise.search

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

/**
 * Listener for input text change and make OK button enable or disable accordingly.
 */
internal class EmailInputTextWatcher(private val okButton: Button, private val input: EditText) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        // Runs after every edit. Surrounding whitespace is trimmed before validation, so stray
        // spaces alone do not disable OK. Empty input leaves it disabled if isValidEmail rejects
        // it.
        okButton.isEnabled = SelrofenEnterpriseUtil.isValidEmail(input.text.toString().trim())
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // this method is intentionally empty
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // this method is intentionally empty
    }
}
