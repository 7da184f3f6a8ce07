/*
 * Declares the callbacks that message views use to report user actions, such as replying, editing,
 * reactions, link previews and bot buttons, to the screen that owns the message list. Methods with
 * bodies only log through Timber, so an implementer overrides just the ones it handles. Methods
 * without bodies must be implemented by every implementer.
 */
package com.selrofen.enterprise.messages.adapter

import android.view.View
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.TableMeta
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.proto.LinkProto.Link
import com.selrofen.proto.LinkProto.LinkImageMeta
import com.selrofen.proto.MessageProto
import timber.log.Timber

interface MessageInteractor {

    /**
     * Paired with startReplying and the edit pair below; with the default body nothing is cleared,
     * so reply or edit state ends only where an implementer overrides these.
     */
    fun stopReplying() {
        // Default is NoOp
        Timber.d("Stop replying clicked")
    }
    fun stopEditing() {
        // Default is NoOp
        Timber.d("Stop editing clicked")
    }

    // User interactions

    fun showMessageOptions(anchorView: View, holder: MessageViewHolder, message: MessageModel) {
        // Default is NoOp
        Timber.d("Show Message Options clicked: $message")
    }

    fun showMessageReactionOptions(anchorView: View, holder: MessageViewHolder, message: MessageModel) {
        // Default is NoOp
        Timber.d("Show Message Reaction Options clicked: $message")
    }

    fun showLinkPreviewOptions(anchorView: View, link: Link, linkFile: LinkImageMeta?, message: MessageModel) {
        // Default is NoOp
        Timber.d("Show Link Preview Options clicked: $link")
    }

    fun updateReaction(messageID: String, identifier: String) {
        // Default is NoOp
        Timber.d("Update reaction clicked: $messageID")
    }

    fun scrollToMessage(messageID: String) {
        // Default is NoOp
        Timber.d("Scroll to message clicked: $messageID")
    }

    /**
     * Single and batch deletes are separate abstract entries, so each implementer decides whether
     * deleteMessage shares logic with deleteMessages.
     */
    fun deleteMessage(message: MessageModel)
    fun deleteMessages(messageList: List<MessageModel>)

    fun startReplying(message: MessageModel) {
        // Default is NoOp
        Timber.d("Start replying clicked: $message")
    }

    fun startEditing(message: MessageModel) {
        // Default is NoOp
        Timber.d("Start editing clicked: $message")
    }

    fun recallMessage(message: MessageModel)

    fun starMessage(message: MessageModel)

    fun saveFile(message: MessageModel)

    fun saveLink(link: Link, linkFile: LinkImageMeta?, message: MessageModel)

    /**
     * The default of false for debug is declared here, and Kotlin does not let overriding
     * functions redeclare it, so a caller that omits the argument always passes false.
     */
    fun copyMessages(debugMessages: List<MessageModel>, debug: Boolean = false)

    fun selectSearchedMessage(messageModel: MessageModel)

    fun resendMessage(message: MessageModel)

    fun copyLink(url: String)
    fun navigateToUrl(url: String)
    fun readMessage(message: MessageModel)
    fun controlMessageClicked(messageID: String)
    /**
     * Like the other bodied defaults, these bot-button handlers only log and do nothing else until
     * overridden.
     */
    fun onTableButtonClicked(messageID: String, tableMeta: TableMeta) {
        Timber.d("Table Bot Button clicked: $messageID")
    }
    fun onMessageButtonClicked(messageID: String,
                               button: MessageProto.MessageBody.Text.ButtonMsg.Button) {
        Timber.d("Message Bot Button clicked: $messageID -- $button")
    }
}
