package com.selrofen.enterprise.calling

import android.view.View
import com.selrofen.calling.media.audio.AudioMode

internal class AudioModeClickListener(private val callActivity: CallActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val call = callActivity.callManager.activeCall
        if (call != null) {
            // Tapping moves NORMAL, HEADSET and BLUETOOTH to SPEAKER. From SPEAKER it goes to
            // HEADSET if a wired headset is connected, otherwise back to NORMAL. With no active
            // call, nothing happens.
            when (call.state.audioMode) {
                AudioMode.NORMAL -> call.setAudioMode(AudioMode.SPEAKER)
                AudioMode.SPEAKER -> if (call.hasWiredHeadsetConnected()) {
                    call.setAudioMode(AudioMode.HEADSET)
                } else {
                    call.setAudioMode(AudioMode.NORMAL)
                }
                AudioMode.HEADSET -> call.setAudioMode(AudioMode.SPEAKER)
                AudioMode.BLUETOOTH -> call.setAudioMode(AudioMode.SPEAKER)
                else -> {}
            }
        }
    }
}
