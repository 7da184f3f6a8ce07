/*
 * Dialog click handler that dismisses the dialog and takes no further action.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface

internal object DismissOnlyDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
