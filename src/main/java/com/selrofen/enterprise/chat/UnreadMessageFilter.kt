/*
 * Predicate that is true for any message whose read state is UNREAD, regardless of its type or
 * mentions.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.ReadState

/**
 * Predicate matching unread messages
 */
internal object UnreadMessageFilter : (MessageModel) -> Boolean {
    override fun invoke(it : MessageModel) = it.readState == ReadState.UNREAD
}
