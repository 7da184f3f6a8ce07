/*
 * Click listener that only dismisses the dialog, whichever button was pressed.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object VoiceMemoDismissListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
