/*
 * Dialog click handler that just dismisses the dialog and does nothing else.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
