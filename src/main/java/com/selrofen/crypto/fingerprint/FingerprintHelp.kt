package com.selrofen.crypto.fingerprint

/**
 * Hints while fingerprint authentication goes on.
 */
enum class FingerprintHelp {
    TOO_FAST,
    DIRTY_LENS,
    UNKNOWN
}
