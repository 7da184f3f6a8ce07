/*
 * Click handler that closes the dialog whatever item index it receives.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object MenuItemDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
