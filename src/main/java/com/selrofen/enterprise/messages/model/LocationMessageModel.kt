/*
 * Models a message that shares a location, holding the Location protobuf and the MapRenderStyle
 * used to draw it. Common fields go positionally to MessageModel, and equality extends the base
 * check with coordinates, share expiration and render style.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

/**
 * Unlike the file and control models, errors has no default here, so every caller must pass an
 * upload error list; failState and reactions still default to null and empty. The base call passes
 * null between errors and reactionData.
 */
class LocationMessageModel(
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
    val location: MessageProto.MessageBody.Location,
    val renderStyle: MapRenderStyle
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
    null,
    reactionData,
    failState
) {

    /**
     * Equality requires super.equals first, then a LocationMessageModel type check. Only latitude,
     * longitude and shareExpiration of location are compared, so models differing solely in other
     * Location fields count as equal, while a differing shareExpiration alone makes them unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (!super.equals(other))
            return false
        if (other !is LocationMessageModel)
            return false
        if (location.latitude != other.location.latitude)
            return false
        if (location.longitude != other.location.longitude)
            return false
        if (location.shareExpiration != other.location.shareExpiration)
            return false
        return renderStyle == other.renderStyle
    }
}
