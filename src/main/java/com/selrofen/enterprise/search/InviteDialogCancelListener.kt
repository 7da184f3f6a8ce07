/*
 * Closes the dialog on any button click, regardless of the which argument passed.
 */
package com.selrofen.enterprise.search

import android.content.DialogInterface

/**
 * Dismisses the invite dialog.
 */
internal object InviteDialogCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
