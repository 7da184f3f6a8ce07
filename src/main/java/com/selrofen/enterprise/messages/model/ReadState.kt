package com.selrofen.enterprise.messages.model

/**
 * Whether a message shown in the chat has been read (unlocked) yet.
 */
enum class ReadState {
    UNREAD,
    READ
}
