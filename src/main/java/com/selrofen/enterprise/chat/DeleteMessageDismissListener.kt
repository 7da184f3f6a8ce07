package com.selrofen.enterprise.chat

import android.content.DialogInterface

/**
 * A standard click listener that dismisses the dialog shown when deleting a message.
 */
internal object DeleteMessageDismissListener : DialogInterface.OnClickListener {
    /**
     * Ignores which button was pressed; every click only closes the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
