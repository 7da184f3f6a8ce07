package com.selrofen.enterprise.chat

import android.content.DialogInterface

/**
 * A standard click listener that dismisses the dialog shown when recalling a message.
 */
internal object RecallMessageDismissListener : DialogInterface.OnClickListener {
    /**
     * Closes the dialog only; no recall operation is sent from this button.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
