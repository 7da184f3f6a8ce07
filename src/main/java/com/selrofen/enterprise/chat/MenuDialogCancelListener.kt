/*
 * Dismisses the dialog explicitly whenever it reports being cancelled.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object MenuDialogCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
