/*
 * Dismisses the dialog on any button click; the which argument is ignored.
 */
package com.selrofen.enterprise.search

import android.content.DialogInterface

/**
 * Dismisses the dialog.
 */
internal object HandleInviteButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
