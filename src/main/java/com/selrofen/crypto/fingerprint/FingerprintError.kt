package com.selrofen.crypto.fingerprint

/**
 * Errors that end fingerprint authentication.
 */
enum class FingerprintError {
    TOO_MANY_ATTEMPTS,
    UNKNOWN
}
