/*
 * Models a message that carries a control payload, kept both as a string and as the Control
 * protobuf, alongside the shared message fields. Every common field is forwarded unchanged to
 * MessageModel, and this class adds only the two read-only control properties.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

/**
 * Upload errors default to an empty list and failState to null. Because failState is passed by
 * name right after errors, any base parameters between them keep MessageModel's own defaults, and
 * reactions cannot be supplied here.
 */
class ControlMessageModel(
    id: Int,
    messageID: String,
    vGroupID: String,
    convoName: String,
    messageType: SelrofenMsgType,
    messageClass: SelrofenMsgClass,
    inbox: Boolean,
    isStarred: Boolean,
    isModerator: Boolean,
    isRestricted: Boolean,
    senderVisible: Boolean,
    senderIDHash: String,
    senderName: String,
    senderPresenceStatus: UserPresence,
    senderIsVerified: Boolean,
    senderIsBot: Boolean,
    dateVisible: Boolean,
    sendDateString: String,
    timestamp: Long,
    expirationTimestamp: Long,
    lastEditTimestamp: Long,
    isContentEdited: Boolean,
    sendState: SendState,
    readState: ReadState,
    errors:
        List<MessageProto.MessageBody.UploadError> = emptyList(),
    failState: FailState? = null,
    val controlMessage: String,
    val controlProto: MessageProto.MessageBody.Control
) : MessageModel(
    id,
    messageID,
    vGroupID,
    convoName,
    messageType,
    messageClass,
    inbox,
    isStarred,
    isModerator,
    isRestricted,
    senderVisible,
    senderIDHash,
    senderName,
    senderPresenceStatus,
    senderIsVerified,
    senderIsBot,
    dateVisible,
    sendDateString,
    timestamp,
    expirationTimestamp,
    lastEditTimestamp,
    isContentEdited,
    sendState,
    readState,
    errors,
    failState = failState,
)
