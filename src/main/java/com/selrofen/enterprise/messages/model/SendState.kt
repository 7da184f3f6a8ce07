/*
 * Names the stages a message passes through when sent, including failure.
 */
package com.selrofen.enterprise.messages.model

enum class SendState {
    SAVED,
    SENDING,
    SENT,
    FAILED
}
