/*
 * Configures a new KTextWatcher through init, then registers it on this TextView.
 */
package com.selrofen.enterprise.util

import android.widget.TextView

inline fun TextView.textWatcher(init: KTextWatcher.() -> Unit) {
    val textWatcher = KTextWatcher()
    textWatcher.init()
    addTextChangedListener(textWatcher)
}
