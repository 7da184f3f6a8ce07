/*
 * Closes the dialog whose button was pressed, whatever the button index.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object AudioErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
