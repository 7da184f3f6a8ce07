/*
 * Dialog click handler whose only action is to dismiss the dialog.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
