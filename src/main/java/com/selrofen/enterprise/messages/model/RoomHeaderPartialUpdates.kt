package com.selrofen.enterprise.messages.model

/**
 * The parts of the room welcome header that can be rebound on their own.
 */
enum class RoomHeaderPartialUpdates {
    TITLE,
    DESCRIPTION,
    EXPIRATION,
    BURN_ON_READ,
    ONLY_MASTER,
    MASTER
}
