package com.selrofen.files

/**
 * Told when the playback state of a voice memo file changes.
 */
interface AudioStateListener {
    fun onAudioStateChanged(guid: String, state: AudioState)
}
