/*
 * Dialog click handler that turns audio-only mode off on the given call, then dismisses the
 * dialog.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface
import com.selrofen.calling.connection.Call

internal class AudioOnlyDialogListener(private val call: Call) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        call.setAudioOnlyMode(false)

        di.dismiss()
    }
}
