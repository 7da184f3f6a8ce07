package com.selrofen.calling.media.audio

/**
 * Codec of the published audio stream. codecName is the name handed to the calling library.
 */
enum class AudioFormat(val codecName: String) {
    OPUS("opus"),
    AAC("aac")
}
