package com.selrofen.enterprise.messages.errors

/**
 * The action rows under a message's errors on the error detail screen.
 */
enum class MessageErrorActionType {
    REPORT_ERROR,
    RESEND_MESSAGE,
    DELETE_MESSAGE
}
