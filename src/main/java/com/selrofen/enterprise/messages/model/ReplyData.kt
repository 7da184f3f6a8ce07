/*
 * Carries the details of a replied-to message; every field except isAvailable has a default.
 */
package com.selrofen.enterprise.messages.model

import com.selrofen.proto.MessageProto

data class ReplyData(
        val isAvailable: Boolean,
        val messageID: String = "",
        val senderName: String = "",
        val contentText: CharSequence = "",
        val attachmentMetaData: AttachmentMetaData? = null,
        val location: MessageProto.MessageBody.Location? = null
)
