/*
 * Gives MessageInteractor callbacks empty bodies, so an open subclass can override only the
 * message actions its screen handles and leave the rest, such as copy, delete, recall or resend,
 * doing nothing.
 */
package com.selrofen.enterprise.messages

import android.view.View

import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.TableMeta
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto

/**
 * Calls routed here have no effect and return nothing, so tapping an action that a subclass did
 * not override shows no visible result.
 */
open class EmptyMessageInteractor: MessageInteractor {

    /**
     * Both the message list and the debug flag are ignored, and nothing is copied.
     */
    override fun copyMessages(debugMessages: List<MessageModel>, debug: Boolean) {

    }

    override fun controlMessageClicked(messageID: String) {

    }

    override fun copyLink(link: String) {

    }

    override fun deleteMessage(message: MessageModel) {

    }

    override fun deleteMessages(messageList: List<MessageModel>) {

    }

    override fun navigateToUrl(url: String) {

    }

    override fun readMessage(message: MessageModel) {

    }

    override fun recallMessage(message: MessageModel) {

    }

    override fun resendMessage(message: MessageModel) {

    }

    override fun saveFile(message: MessageModel) {

    }

    override fun saveLink(link: LinkProto.Link, linkImageMeta: LinkProto.LinkImageMeta?, message: MessageModel) {

    }

    override fun selectSearchedMessage(messageModel: MessageModel) {

    }

    override fun starMessage(message: MessageModel) {

    }
}
