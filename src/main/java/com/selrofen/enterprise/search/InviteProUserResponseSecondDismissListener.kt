package com.selrofen.enterprise.search

import android.content.DialogInterface

/**
 * Dismiss the pop up dialog and do nothing.
 */
internal object InviteProUserResponseSecondDismissListener : DialogInterface.OnClickListener {
    /**
     * Behaves the same as the first dismiss listener: dismissal only.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
