/*
 * Turns a click on a recall dialog into a recall request: it shows a progress dialog, then hands
 * SecureRoomManager a room operation for the message.
 */
package com.selrofen.enterprise.chat

import android.content.DialogInterface

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.SecureRoomManager
import com.selrofen.enterprise.R

import timber.log.Timber

internal class RecallMessageClickListener(private val message: SelrofenMessageInterface, private val presenter: MessageListPresenter<*>) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Timber.i("Recalling message %s", message.srvMsgID)
        presenter.view?.showProgressDialog(presenter.context.getString(R.string.dialog_message_deleting_message))
        // The operation targets the message by its server ID and vGroupId; this listener does not
        // dismiss the dialog itself.
        val operation = SecureRoomManager.RoomOperation.Builder()
            .setMessageServerID(message.srvMsgID).setvGroupID(message.vGroupId).setOperation(SecureRoomManager.Operation.RECALL_MESSAGE).build()
        presenter.secureRoomManager.processRoomOperationEvent(operation)
    }
}
