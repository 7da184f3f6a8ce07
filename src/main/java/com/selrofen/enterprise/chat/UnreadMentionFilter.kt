/*
 * Predicate that is true only for text messages that mention the user and are still unread; any
 * other message type returns false before the other checks.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.TextMessageModel

/**
 * Predicate matching unread text messages that mention the user
 */
internal object UnreadMentionFilter : (MessageModel) -> Boolean {
    override fun invoke(message : MessageModel) = message is TextMessageModel && message.isUserMention && message.readState == ReadState.UNREAD
}
