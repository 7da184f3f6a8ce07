/*
 * Deletes the recorded voice memo through the fragment reached via the chronometer listener, then
 * dismisses the dialog.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

internal class VoiceMemoDeleteListener(private val chronometerListener: VoiceMemoChronometerListener) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        chronometerListener.fragment.deleteVoiceMemo()
        di.dismiss()
    }
}
