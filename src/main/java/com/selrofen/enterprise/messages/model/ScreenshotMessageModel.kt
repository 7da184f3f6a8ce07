/*
 * Models a screenshot message: it takes every common message field, passes them all on to
 * MessageModel, and keeps its own attachment metadata.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

/**
 * Arguments reach MessageModel by position, so their order must match its constructor; a fixed
 * null goes between errors and reactionData, and failState is passed last although it is declared
 * before reactionData here. failState and reactionData default to null and an empty list, so
 * callers may leave them out, but metaData must always be given.
 */
class ScreenshotMessageModel(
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
        errors: List<MessageProto.MessageBody.UploadError>,
        failState: FailState? = null,
        reactionData: List<ReactionData> = emptyList(),
        val metaData: AttachmentMetaData
) : MessageModel(id, messageID, vGroupID, convoName, messageType, messageClass, inbox, isStarred, isModerator, isRestricted, senderVisible, senderIDHash, senderName,
        senderPresenceStatus, senderIsVerified, senderIsBot, dateVisible, sendDateString, timestamp, expirationTimestamp, lastEditTimestamp, isContentEdited, sendState, readState,
        errors, null, reactionData, failState) {

}
