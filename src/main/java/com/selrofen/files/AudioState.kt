package com.selrofen.files

/**
 * Playback state of a voice memo file, by file guid.
 */
enum class AudioState {
    Ready,
    Playing,
    Paused,
    Stopped,
    Error
}
