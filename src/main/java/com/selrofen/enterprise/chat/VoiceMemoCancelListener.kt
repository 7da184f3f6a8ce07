/*
 * Dismisses the dialog when it is cancelled and has no other effect.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal object VoiceMemoCancelListener : DialogInterface.OnCancelListener {

    override fun onCancel(di: DialogInterface) {
        di.dismiss()
    }
}
