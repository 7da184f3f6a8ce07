package com.selrofen.calling

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Which built-in outputs the device can play call audio on. The call settings lock the automatic
 * speakerphone switch on devices that have only one of the two.
 */
object CallUtils {

    /**
     * Below API 23 the device list is unavailable, so an earpiece is assumed, as PopcornCall does.
     */
    @JvmStatic
    fun hasEarpieceSupport(context: Context): Boolean = hasOutput(context, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)

    /**
     * Below API 23 a loudspeaker is assumed.
     */
    @JvmStatic
    fun hasSpeakerPhoneSupport(context: Context): Boolean = hasOutput(context, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)

    private fun hasOutput(context: Context, type: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type == type }
        }
        return true
    }
}
