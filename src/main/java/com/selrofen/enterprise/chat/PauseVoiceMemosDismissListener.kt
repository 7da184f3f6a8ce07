/*
 * Closes the dialog on any button press; no recording state is touched here.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object PauseVoiceMemosDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        dialogInterface.dismiss()
    }
}
