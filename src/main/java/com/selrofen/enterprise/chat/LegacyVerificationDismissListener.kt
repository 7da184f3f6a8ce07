/*
 * Closes the dialog on a button press, whatever button index is passed.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object LegacyVerificationDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
