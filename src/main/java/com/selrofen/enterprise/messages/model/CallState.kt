package com.selrofen.enterprise.messages.model

/**
 * State of the call a call message describes: still going on, or over.
 */
enum class CallState {
    STARTED,
    ENDED
}
