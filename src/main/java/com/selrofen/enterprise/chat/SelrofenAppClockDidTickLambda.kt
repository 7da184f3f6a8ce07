package com.selrofen.enterprise.chat

import android.content.Context

import com.lanbetro.interfaces.SelrofenMessageInterface

/**
 * A lambda used by MessageListPresenter on a clock tick to clear options, reply and edit state for a message.
 */
internal class SelrofenAppClockDidTickLambda(private val message: SelrofenMessageInterface, private val presenter: MessageListPresenter<*>) :
    (Context) -> Unit {
    /**
     * The context argument is unused.
     */
    override fun invoke(context: Context) {
        presenter.view?.dismissMessageOptions(message.id)
        // Reply and edit state end only when they point at this message's server ID.
        if (message.srvMsgID == presenter.replyMessageID) {
            presenter.stopReplying()
        }
        if (message.srvMsgID == presenter.editMessageID) {
            presenter.stopEditing()
        }
    }
}
