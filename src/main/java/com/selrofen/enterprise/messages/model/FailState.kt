package com.selrofen.enterprise.messages.model

/**
 * Why a message failed; picks the text and action of the message's error row.
 */
enum class FailState {
    DecryptionError,
    RetryError,
    SuspendedError,
    SkippedUserError,
    OfflineError
}
