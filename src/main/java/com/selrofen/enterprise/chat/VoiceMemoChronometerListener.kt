/*
 * On each chronometer tick, updates the fragment's recorded duration. Once that passes one minute,
 * it stops recording, shows the post-record layout and raises a too-long alert.
 */
package com.selrofen.enterprise.chat

import android.os.SystemClock
import android.widget.Chronometer
import com.selrofen.enterprise.R

internal class VoiceMemoChronometerListener(val fragment: ConversationFragment) : Chronometer.OnChronometerTickListener {
    override fun onChronometerTick(chronometer: Chronometer) {
        val timeWhenStopped = SystemClock.elapsedRealtime()
        // Elapsed time is now minus the chronometer's base; for example, base 10000 and now 70001
        // give 60001 ms, which is over the limit.
        fragment.recordedMillis = timeWhenStopped - fragment.view!!.findViewById<Chronometer>(R.id.record_chronometer).base
        // voice memos are limited to one minute
        if (fragment.recordedMillis > 60000) {
            fragment.stopRecording()
            fragment.maxReached = true
            fragment.displayPostRecordLayout()
            // The alert offers OK, which only dismisses it, or delete, which removes the memo
            // through VoiceMemoDeleteListener.
            fragment.showAlert(fragment.getString(R.string.voice_memo_too_long_title),
                    fragment.getString(R.string.voice_memo_too_long_message), false,
                    fragment.getString(R.string.dialog_button_ok),
                    VoiceMemoTooLongOkListener,
                    fragment.getString(R.string.voice_memo_delete),
                    VoiceMemoDeleteListener(this))
        }
    }
}
