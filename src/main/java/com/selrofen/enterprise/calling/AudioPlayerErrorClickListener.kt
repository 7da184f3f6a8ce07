/*
 * Dialog click handler that only dismisses the dialog; the call and activity stay as they are.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface

internal object AudioPlayerErrorClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
