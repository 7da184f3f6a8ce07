/*
 * Carries one message error as a value that MessageErrorAdapter renders as its own row; every
 * field after description has an empty, null or false default.
 */
package com.selrofen.enterprise.messages.errors

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.proto.MessageProto

data class MessageError(
    val vGroupID: String,
    val title: String,
    val description: String,
    val users: List<SelrofenUserInterface> = emptyList(),
    val convoMods: List<String> = emptyList(),
    val uploadError: MessageProto.MessageBody.UploadError.ErrorCode? = null,
    val isInbox: Boolean = false
)
