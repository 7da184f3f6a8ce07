/*
 * Dialog click handler that only dismisses the dialog and leaves the call untouched.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface

internal object AdminDisabledVideoClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
