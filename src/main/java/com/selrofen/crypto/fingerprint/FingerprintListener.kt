/*
 * Callbacks through which a fingerprint proxy reports readiness, hints, match results, errors and
 * cancellation.
 */
package com.selrofen.crypto.fingerprint

internal interface FingerprintListener {
    fun onReady()
    fun onHelp(help: FingerprintHelp, helpMessage: CharSequence? = null)
    fun onSuccess()
    fun onFailure()
    fun onError(error: FingerprintError, errorMessage: CharSequence? = null)
    fun onCancelled()
}
