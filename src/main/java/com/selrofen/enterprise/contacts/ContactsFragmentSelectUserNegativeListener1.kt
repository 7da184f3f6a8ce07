/*
 * Dialog click listener that takes no action, leaving the dialog and button index untouched.
 */
package com.selrofen.enterprise.contacts

import android.content.DialogInterface

internal object ContactsFragmentSelectUserNegativeListener1 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
