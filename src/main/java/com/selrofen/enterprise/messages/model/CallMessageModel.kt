/*
 * Message model for call entries that passes every shared message field to MessageModel unchanged
 * and adds only the CallMetaData describing the call. Equality first defers to the MessageModel
 * check, then requires the other object to be a CallMessageModel whose metaData compares equal
 * under CallMetaData's content-aware equals.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

/**
 * errors defaults to an empty list and failState to null, so beyond the shared fields a caller
 * only has to supply metaData.
 */
class CallMessageModel(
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
        errors: List<MessageProto.MessageBody.UploadError> = emptyList(),
        failState: FailState? = null,
        val metaData: CallMetaData)
    : MessageModel(id, messageID, vGroupID, convoName, messageType, messageClass, inbox, isStarred, isModerator, isRestricted, senderVisible, senderIDHash, senderName, senderPresenceStatus, senderIsVerified, senderIsBot, dateVisible, sendDateString, timestamp, expirationTimestamp, lastEditTimestamp, isContentEdited, sendState, readState, errors, failState = failState) {

    /**
     * Any object that is not a CallMessageModel ends up unequal here, whatever the shared-field
     * check returns.
     */
    override fun equals(other: Any?): Boolean {
        if (!super.equals(other)) {
            return false
        }
        if (other !is CallMessageModel) {
            return false
        }
        return metaData == other.metaData
    }
}
