/*
 * Deferred action that decodes a message payload as a protobuf message body and logs its call part
 * as a valid active call message.
 */
package com.selrofen.calling

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.selrofen.proto.MessageProto

import timber.log.Timber

internal class LogActiveCallMessage(private val message: SelrofenMessageInterface) : Function0<Unit> {
    override fun invoke() {
            // Parsing happens at invoke time, not at construction, so a bad payload throws only
            // then.
            val parsedMessage = MessageProto.MessageBody.parseFrom(message.messagePayload)
            val callMessage = parsedMessage.callmessage
            Timber.d("Found valid active call message: ${message.srvMsgID}: $callMessage")
    }
}
