package com.selrofen.enterprise.chat

import android.content.DialogInterface

/**
 * A standard click listener that dismisses the dialog shown when deleting a group of messages.
 */
internal object DeleteMessagesDismissListener : DialogInterface.OnClickListener {
    /**
     * Ignores which button was pressed; every click only closes the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
