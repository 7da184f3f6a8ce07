package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object VoiceMemoTooShortDismissListener : DialogInterface.OnClickListener {

    /**
     * Response to close callback on the error dialog. Simply dismisses the dialog.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // Closes the dialog whichever button index i is passed.
        dialogInterface.dismiss()
    }
}
