/*
 * Holds the settings for sending one message and converts them to and from the legacy
 * UploadMessageParams. The secondary constructor parses a legacy object's serialized payload bytes
 * back into an editable protobuf builder. toLegacyParams builds that payload and serializes it to
 * bytes again. The compose context travels separately in both directions because it sits outside
 * the primary constructor.
 */
package com.selrofen.messaging

import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.selrofen.FileParams
import com.lanbetro.selrofen.SelrofenComposeCtx
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto

/**
 * Parameters for uploading a message
 */
data class MessageUploadParams(
    val vGroupID: String,
    var messageType: SelrofenMsgType = SelrofenMsgType.SELROFEN_MSGTYPE_UNSUPPORTED,
    var ttl: Long = -1,
    var burnOnRead: Long = -1,
    var recipients: MutableList<SelrofenConvoUser> = ArrayList(),
    var messagePayload: MessageProto.MessageBody.Builder = MessageProto.MessageBody.newBuilder(),
    val resendMessageID: Int = -1,
    val replyMessageID: String? = null,
    val recoveryResponseAppIDHash: String? = null,
    val isNotificationReply: Boolean = false,
    val isAddToCall: Boolean = false,
    val isSaveOnly: Boolean = false,
    var secureRoomOperation: SecureRoomManager.RoomOperation? = null,

    var fileUploadParams: FileParams? = null,
    var pendingActionsPayload: List<PendingAction>? = null
) {
    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it, and a copy starts
     * with null here.
     */
    internal var composeContext: SelrofenComposeCtx? = null

    /**
     * Arguments are positional and follow the primary constructor's order, mapping bor, messageID,
     * roomOperationEvent and fileEncryptionParams onto burnOnRead, resendMessageID,
     * secureRoomOperation and fileUploadParams.
     */
    constructor(uploadMessageParams: UploadMessageParams) : this(
        uploadMessageParams.getvGroupID(),
        uploadMessageParams.messageType,
        uploadMessageParams.ttl,
        uploadMessageParams.bor,
        uploadMessageParams.recipients,
        // Fall back to an empty body when the stored payload cannot be parsed
        try {
            MessageProto.MessageBody.parseFrom(uploadMessageParams.messagePayload).toBuilder()
        } catch (e: Exception) {
            MessageProto.MessageBody.newBuilder()
        },
        uploadMessageParams.messageID,
        uploadMessageParams.replyMessageID,
        uploadMessageParams.recoveryResponseAppIDHash,
        uploadMessageParams.isNotificationReply,
        uploadMessageParams.isAddToCall,
        uploadMessageParams.isSaveOnly,
        uploadMessageParams.roomOperationEvent,
        uploadMessageParams.fileEncryptionParams
    ) {
        // Assigned in the body because composeContext is not a primary constructor parameter.
        composeContext = uploadMessageParams.composeContext
    }

    fun toLegacyParams() : UploadMessageParams {
        // Calling build() on the payload fixes its current fields into bytes, so later edits to
        // messagePayload do not reach the returned params.
        val params = UploadMessageParams.Builder()
            .setvGroupID(vGroupID)
            .setMessageType(messageType)
            .setTtl(ttl)
            .setBor(burnOnRead)
            .setMessagePayload(messagePayload.build().toByteArray())
            .setRecipients(recipients)
            .setMessageID(resendMessageID)
            .setReplyMessageID(replyMessageID)
            .setRecoveryResponseAppIDHash(recoveryResponseAppIDHash)
            .setNotificationReply(isNotificationReply)
            .setAddToCall(isAddToCall)
            .setSaveOnly(isSaveOnly)
            .setRoomOperationEvent(secureRoomOperation)
            .setFileEncryptionParams(fileUploadParams)
            .build()
        // Set on the built object so that a round trip through the secondary constructor keeps the
        // compose context.
        params.setComposeContext(composeContext)
        return params
    }
}
