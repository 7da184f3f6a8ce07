/*
 * Lists nineteen named aspects of a message, such as date, send state, reactions and content, as
 * plain constants with no data.
 */
package com.selrofen.enterprise.messages.model

enum class MessagePartialUpdate {
    DATE,
    SENDER,
    SEND_STATE,
    READ_STATE,
    TIMESTAMP,
    EXPIRATION,
    OPTIONS,
    FILE_STATE,
    CALL_STATE,
    SELECTED_STATE,
    AUDIO_STATE,
    SEARCH_TERM,
    STAR_STATE,
    LOCATION,
    REPLY,
    LINKS,
    REACTIONS,
    CONTENT,
    MESSAGE_BUTTON,
}
