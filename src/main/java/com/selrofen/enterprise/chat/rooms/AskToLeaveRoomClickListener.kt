/*
 * Dialog button listener that only dismisses its dialog; the pressed button's index is ignored.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.DialogInterface

internal object AskToLeaveRoomClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
