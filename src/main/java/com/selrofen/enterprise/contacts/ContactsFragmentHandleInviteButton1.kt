/*
 * Dialog click listener that closes the dialog on any button, ignoring the index passed in.
 */
package com.selrofen.enterprise.contacts

import android.content.DialogInterface

internal object ContactsFragmentHandleInviteButton1 : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
