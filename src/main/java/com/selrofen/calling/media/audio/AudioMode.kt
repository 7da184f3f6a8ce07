package com.selrofen.calling.media.audio

/**
 * Where call audio is played: the earpiece, the loudspeaker, a wired headset or a Bluetooth
 * headset.
 */
enum class AudioMode {
    NORMAL,
    SPEAKER,
    HEADSET,
    BLUETOOTH
}
