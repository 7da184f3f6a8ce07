/*
 * Dialog button listener that dismisses the dialog for any button pressed.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface

object VideoInitErrorClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}
