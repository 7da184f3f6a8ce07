/*
 * Dialog click listener that does nothing, ignoring both the dialog and button index.
 */
package com.selrofen.enterprise.contacts

import android.content.DialogInterface

internal object ContactsFragmentCreateConversationNegativeListener1 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
