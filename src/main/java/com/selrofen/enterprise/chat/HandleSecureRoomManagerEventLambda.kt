package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenMessageInterface

/**
 * A lambda used by MessageListPresenter while handling a SecureRoomManager event for a message.
 */
internal class HandleSecureRoomManagerEventLambda(private val message: SelrofenMessageInterface, private val presenter: MessageListPresenter<*>) :
    () -> Unit {
    override fun invoke() {
        dismissViews()
    }

    /**
     * Performs cleanup of overlays related to the passed in message.
     */
    private fun dismissViews() {
        // Reply and edit views close only when they target this message's server ID.
        if (message.srvMsgID == presenter.replyMessageID) {
            presenter.view?.dismissReplyView()
        }
        if (message.srvMsgID == presenter.editMessageID) {
            presenter.view?.dismissEditView()
        }
        // Options are keyed by local id and are always dismissed.
        presenter.view?.dismissMessageOptions(message.id)
    }
}
