/*
 * Models a message whose body is a DecryptionError protobuf rather than readable content. All
 * common fields pass straight through to MessageModel, and only the decryption error is added as a
 * read-only property.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

/**
 * No upload errors or reactions can be supplied. After readState only failState is passed, by
 * name, so every base parameter between them falls back to MessageModel's defaults; failState
 * itself defaults to null.
 */
class DecryptionErrorMessageModel(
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
    failState: FailState? = null,
    val decryptionError: MessageProto.MessageBody.DecryptionError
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
    failState = failState
)
