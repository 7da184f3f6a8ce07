/*
 * Dialog click listener that only dismisses the dialog, whichever button was pressed.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object OngoingCallDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
