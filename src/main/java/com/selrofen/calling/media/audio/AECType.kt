package com.selrofen.calling.media.audio

/**
 * Echo cancellation for call audio. DEFAULT uses the OS canceller where the microphone has one and
 * falls back to the library's AEC/AECM otherwise; the others force one choice.
 */
enum class AECType {
    DEFAULT,
    OS,
    AEC,
    AECM
}
