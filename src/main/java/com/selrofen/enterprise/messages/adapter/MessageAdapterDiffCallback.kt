package com.selrofen.enterprise.messages.adapter

import androidx.recyclerview.widget.DiffUtil
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.model.VoiceMemoModel

/**
 * Compares chat message rows. A row is the same message when its database id and group match;
 * a change of the shared parts is sent as a list of [MessagePartialUpdate] values, the payload
 * form MessageAdapter and its delegates read. Changes the shared parts can't name rebind the
 * whole row.
 */
class MessageAdapterDiffCallback : DiffUtil.ItemCallback<MessageModel>() {

    override fun areItemsTheSame(oldItem: MessageModel, newItem: MessageModel): Boolean =
            oldItem::class.java == newItem::class.java && oldItem.id == newItem.id && oldItem.vGroupID == newItem.vGroupID

    override fun areContentsTheSame(oldItem: MessageModel, newItem: MessageModel): Boolean =
            oldItem == newItem && oldItem.failState == newItem.failState && oldItem.isContentEdited == newItem.isContentEdited &&
                    oldItem.attachment == newItem.attachment

    override fun getChangePayload(oldItem: MessageModel, newItem: MessageModel): Any? {
        val differences = mutableListOf<MessagePartialUpdate>()
        if (oldItem.dateVisible != newItem.dateVisible || oldItem.date != newItem.date)
            differences += MessagePartialUpdate.DATE
        if (oldItem.senderVisible != newItem.senderVisible || oldItem.senderIDHash != newItem.senderIDHash ||
                oldItem.senderName != newItem.senderName || oldItem.senderPresenceStatus != newItem.senderPresenceStatus ||
                oldItem.senderIsVerified != newItem.senderIsVerified)
            differences += MessagePartialUpdate.SENDER
        if (oldItem.sendState != newItem.sendState || oldItem.failState != newItem.failState || oldItem.errors != newItem.errors)
            differences += MessagePartialUpdate.SEND_STATE
        if (oldItem.readState != newItem.readState)
            differences += MessagePartialUpdate.READ_STATE
        // The "Edited" mark is drawn with the timestamp (ChatAdapter.bindMessageTimestamp).
        if (oldItem.timestamp != newItem.timestamp || oldItem.isContentEdited != newItem.isContentEdited)
            differences += MessagePartialUpdate.TIMESTAMP
        if (oldItem.expirationTimestamp != newItem.expirationTimestamp)
            differences += MessagePartialUpdate.EXPIRATION
        // The options a row offers depend on its send state too (MessageAdapter.bindMessageOptionsLayout).
        if (oldItem.isModerator != newItem.isModerator || oldItem.isRestricted != newItem.isRestricted ||
                oldItem.sendState != newItem.sendState)
            differences += MessagePartialUpdate.OPTIONS
        if (oldItem.isStarred != newItem.isStarred)
            differences += MessagePartialUpdate.STAR_STATE
        if (oldItem.replyData != newItem.replyData)
            differences += MessagePartialUpdate.REPLY
        if (oldItem.reactions != newItem.reactions)
            differences += MessagePartialUpdate.REACTIONS
        if (oldItem.lastEditTimestamp != newItem.lastEditTimestamp || oldItem.isContentEdited != newItem.isContentEdited)
            differences += MessagePartialUpdate.CONTENT
        // A bot's buttons and table show only once the message is read (TextMessageAdapter.bindMessageButtons).
        if (oldItem is TextMessageModel && newItem is TextMessageModel && (oldItem.readState != newItem.readState ||
                        oldItem.buttons != newItem.buttons || oldItem.tableMeta != newItem.tableMeta))
            differences += MessagePartialUpdate.MESSAGE_BUTTON
        // Link previews come with a later edit of the message; they are redrawn on their own (TextMessageAdapter.bindMessageLinkPreviews).
        if (oldItem is TextMessageModel && newItem is TextMessageModel &&
                (oldItem.links != newItem.links || oldItem.linkImageMeta != newItem.linkImageMeta))
            differences += MessagePartialUpdate.LINKS
        // An uploaded file takes the server's id (FileManager.uploadFileWithProxy): the row follows the new file's state.
        if (oldItem.attachment != newItem.attachment)
            differences += MessagePartialUpdate.FILE_STATE
        // With no part listed, null has the adapter bind the whole row.
        return if (differences.isEmpty()) null else differences
    }

    /** The file of a photo, file or voice memo row (outside the models' equals). */
    private val MessageModel.attachment
        get() = when (this) {
            is PhotoMessageModel -> metaData
            is FileMessageModel -> metaData
            is VoiceMemoModel -> metaData
            else -> null
        }
}
