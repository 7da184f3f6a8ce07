package com.selrofen.enterprise.calling

/**
 * The parts of a caller cell that a list update rebinds. CallerDiffUtil hands a List of these
 * as the change payload; the caller delegate adapters rebind only the parts named in it.
 */
enum class CallerPartialUpdate {
    NAME,
    PROFILE_IMAGE,
    AUDIO_STATE,
    VIDEO_STATE,
    HOLD_STATE,
    CONGESTION,
    BANDWIDTH
}
