package com.selrofen.enterprise.chat

import com.selrofen.enterprise.messages.model.MessageModel

/**
 * Predicate matching messages with the selected message ID
 */
internal class MessageIdMatcher(private val selectedMessageID: String) : (MessageModel) -> Boolean {
    /**
     * Exact string equality on messageID, with no case or whitespace normalisation.
     */
    override fun invoke(message : MessageModel) = message.messageID == selectedMessageID
}
