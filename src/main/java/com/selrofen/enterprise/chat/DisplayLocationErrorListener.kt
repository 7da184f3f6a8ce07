/*
 * Dialog button handler whose click runs no code of its own.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object DisplayLocationErrorListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
