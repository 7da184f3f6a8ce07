/*
 * Represents a text message for display. The shared message fields go straight to MessageModel,
 * and this class adds the text, its mentions and links, a link preview image, buttons, table data
 * and text cuts. Equality builds on the parent check and adds the rich-content fields.
 */
package com.selrofen.enterprise.messages.model

import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import com.selrofen.status.UserPresence

/**
 * Because text follows the defaulted failState, a call that leaves failState out must pass text
 * and later arguments by name. replyData and reactionData reach the parent after errors, ahead of
 * failState.
 */
class TextMessageModel(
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
    val isUserMention: Boolean,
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
    val text: CharSequence,
    val mentions: List<Mention>,
    val links: List<LinkProto.Link>,
    val linkImageMeta: LinkProto.LinkImageMeta? = null,
    val buttons: List<MessageProto.MessageBody.Text.ButtonMsg.Button> = emptyList(),
    val tableMeta: TableMeta? = null,
    val textCutList: List<TextCut> = emptyList(),
    replyData: ReplyData? = null,
    reactionData: List<ReactionData> = emptyList()
) : MessageModel(id, messageID, vGroupID, convoName, messageType, messageClass, inbox, isStarred, isModerator, isRestricted, senderVisible, senderIDHash, senderName, senderPresenceStatus, senderIsVerified, senderIsBot, dateVisible, sendDateString, timestamp, expirationTimestamp, lastEditTimestamp, isContentEdited, sendState, readState, errors, replyData, reactionData, failState) {

    // True only when MessageModel's check passes and buttons, tableMeta, textCutList, links and
    // linkImageMeta all match; text, mentions and isUserMention take no part here.
    override fun equals(other: Any?): Boolean {
        return if (super.equals(other)) {
            // If other passes the parent check but is not a TextMessageModel, the cast gives null,
            // so buttons == null is false and the result is false.
            val otherTextModel = other as? TextMessageModel
            (buttons == otherTextModel?.buttons) &&
            (tableMeta == otherTextModel?.tableMeta) &&
            (textCutList == otherTextModel?.textCutList) &&
            (links == otherTextModel?.links) &&
            (linkImageMeta == otherTextModel?.linkImageMeta)
         } else false
    }
}
