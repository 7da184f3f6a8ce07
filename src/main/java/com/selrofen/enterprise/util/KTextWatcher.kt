/*
 * Each setter stores one lambda, and the matching TextWatcher override forwards its arguments to
 * it. A second call to the same setter replaces the earlier block instead of adding to it.
 */
package com.selrofen.enterprise.util

import android.text.Editable
import android.text.TextWatcher

/**
 * A [TextWatcher] configured with lambdas, e.g. `KTextWatcher().apply { afterTextChanged { validate() } }`
 * or through [textWatcher]. Callbacks that are not set do nothing.
 */
class KTextWatcher : TextWatcher {

    /**
     * Null until its setter is called; the overrides invoke it through a safe call.
     */
    private var beforeTextChangedBlock: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var onTextChangedBlock: ((CharSequence?, Int, Int, Int) -> Unit)? = null
    private var afterTextChangedBlock: ((Editable?) -> Unit)? = null

    fun beforeTextChanged(block: (CharSequence?, Int, Int, Int) -> Unit) {
        beforeTextChangedBlock = block
    }

    fun onTextChanged(block: (CharSequence?, Int, Int, Int) -> Unit) {
        onTextChangedBlock = block
    }

    fun afterTextChanged(block: (Editable?) -> Unit) {
        afterTextChangedBlock = block
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeTextChangedBlock?.invoke(s, start, count, after)
    }

    /**
     * Argument order follows TextWatcher: here the third value is before, whereas in
     * beforeTextChanged it is count.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onTextChangedBlock?.invoke(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        afterTextChangedBlock?.invoke(s)
    }
}
