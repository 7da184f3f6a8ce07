package com.selrofen.enterprise.chat

import android.content.DialogInterface

/**
 * Alert dialog button callback, dismisses the sentinel alert dialog
 */
internal object SentinelAlertDismissListener : DialogInterface.OnClickListener {

    /**
     * Closes the dialog whichever button index is passed.
     */
    override fun onClick(dialogInterface: DialogInterface, index: Int) {
        dialogInterface.dismiss()
    }
}
