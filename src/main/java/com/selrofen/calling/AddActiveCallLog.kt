/*
 * Deferred action that decodes a message payload as a protobuf message body and logs its call part
 * with the server message ID.
 */
package com.selrofen.calling

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.selrofen.proto.MessageProto

import timber.log.Timber

internal class AddActiveCallLog(private val message: SelrofenMessageInterface) : Function0<Unit> {
    override fun invoke() {
            // Decoding runs on each invoke, and a malformed payload throws here.
            val parsedMessage = MessageProto.MessageBody.parseFrom(message.messagePayload)
            val callMessage = parsedMessage.callmessage
            Timber.d("Adding ${message.srvMsgID} as active call: $callMessage")
    }
}
