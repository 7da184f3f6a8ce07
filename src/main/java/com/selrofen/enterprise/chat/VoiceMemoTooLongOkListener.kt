/*
 * OK handler for the too-long voice memo alert; it only dismisses the dialog.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object VoiceMemoTooLongOkListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
