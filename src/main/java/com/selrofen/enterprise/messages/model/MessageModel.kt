/*
 * Defines the shared, read-only field set of a chat message and how two messages are compared.
 * Subclasses pass their values up through this constructor. equals then checks most fields one by
 * one and treats the errors and reactions lists as unordered. hashCode uses only id and vGroupID,
 * both of which equals also checks, so equal models share a hash.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

abstract class MessageModel(
    val id: Int,
    val messageID: String,
    val vGroupID: String,
    val convoName: String,
    val messageType: SelrofenMsgType,
    val messageClass: SelrofenMsgClass,
    val inbox: Boolean,
    val isStarred: Boolean,
    val isModerator: Boolean,
    val isRestricted: Boolean,
    val senderVisible: Boolean,
    val senderIDHash: String,
    val senderName: String,
    val senderPresenceStatus: UserPresence,
    val senderIsVerified: Boolean,

    /**
     * True when this message was sent by a bot.
     */
    val senderIsBot: Boolean,

    val dateVisible: Boolean,
    val date: String,
    val timestamp: Long,
    val expirationTimestamp: Long,
    val lastEditTimestamp: Long,
    val isContentEdited: Boolean,

    /**
     * State for if the message is sending or not.
     */
    val sendState: SendState,

    /**
     * Read state of the message.
     */
    val readState: ReadState,

    /**
     * The types of upload errors
     */
    val errors: List<MessageProto.MessageBody.UploadError> = emptyList(),

    /**
     * Reply data for this message, if available
     */
    val replyData: ReplyData? = null,

    /**
     * Reaction data for this message, if any
     */
    val reactions: List<ReactionData> = emptyList(),

    /**
     * Fail state of the message, if any
     */
    val failState: FailState? = null
) {
    /**
     * Fields messageID, inbox, senderIsBot, isContentEdited and failState are not compared. Fields
     * added by a subclass are also ignored unless that subclass overrides this method, so two
     * models that differ only in those fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is MessageModel) return false

        if (id != other.id) return false
        if (vGroupID != other.vGroupID) return false
        if (convoName != other.convoName) return false
        if (messageType != other.messageType) return false
        if (messageClass != other.messageClass) return false
        if (isStarred != other.isStarred) return false
        if (isModerator != other.isModerator) return false
        if (isRestricted != other.isRestricted) return false
        if (senderVisible != other.senderVisible) return false
        if (senderIDHash != other.senderIDHash) return false
        if (senderName != other.senderName) return false
        if (senderPresenceStatus != other.senderPresenceStatus) return false
        if (senderIsVerified != other.senderIsVerified) return false
        if (dateVisible != other.dateVisible) return false
        if (date != other.date) return false
        if (timestamp != other.timestamp) return false
        if (expirationTimestamp != other.expirationTimestamp) return false
        if (lastEditTimestamp != other.lastEditTimestamp) return false
        if (sendState != other.sendState) return false
        if (readState != other.readState) return false

        // The lists match when their sizes agree and each element of one is contained in the
        // other, so order is ignored: [A, B] equals [B, A]. Duplicate counts are not checked, so
        // [A, A, B] also equals [A, B, B].
        if (errors.size != other.errors.size) return false
        if (errors.any { !other.errors.contains(it) }) return false
        if (other.errors.any { !errors.contains(it) }) return false

        if (replyData != other.replyData) return false

        // This uses the same unordered test as errors. ReactionData is a data class, so contains
        // compares identifier, users and loading.
        if (reactions.size != other.reactions.size) return false
        if (reactions.any { !other.reactions.contains(it) }) return false
        if (other.reactions.any { !reactions.contains(it) }) return false

        return true
    }

    /**
     * Only id and vGroupID are combined, and equals always checks both, so equal models get the
     * same hash. For example, id 2 gives 62 plus vGroupID's hash, and the sum wraps on Int
     * overflow.
     */
    override fun hashCode(): Int {
        return 31 * id + vGroupID.hashCode()
    }
}
