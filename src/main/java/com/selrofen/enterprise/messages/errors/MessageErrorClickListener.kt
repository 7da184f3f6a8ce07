package com.selrofen.enterprise.messages.errors

import com.selrofen.proto.MessageProto

/**
 * Clicks on the rows of the message error detail screen.
 */
interface MessageErrorClickListener {
    fun onMessageErrorManageClicked(vGroupID: String)
    fun onMessageErrorReportClicked()
    fun onMessageErrorResendClicked()
    fun onMessageErrorDeleteClicked()
    fun onMessageErrorViewAllClicked(inboxMessage: Boolean, errorCode: MessageProto.MessageBody.UploadError.ErrorCode)
}
