package com.lanbetro.messaging

/**
 * @param vGroupId The unique identifier of the vGroup (conversation) that the deleted message belonged to.
 * @param messageId The unique identifier of the deleted message.
 */
data class MessageDeleteEvent(val vGroupId: String?, val messageId: String?)
