package com.selrofen.enterprise.search

import android.content.DialogInterface

/**
 * Dismiss the pop up dialog and do nothing.
 */
internal object InviteProUserResponseFirstDismissListener : DialogInterface.OnClickListener {
    /**
     * Closes the dialog without further action, whatever button was pressed.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
