/*
 * Dismisses the dialog on any button click, ignoring which button fired.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object MenuDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
