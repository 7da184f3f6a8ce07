package com.selrofen.messaging

import com.google.protobuf.InvalidProtocolBufferException
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenOutbox
import com.selrofen.networking.interceptors.UserSuspensionMonitor
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.proto.MessageProto.MessageBody.UploadError
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.SendMessageConfirmation
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session

import timber.log.Timber

class SelrofenMessageUploadManager(
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository,
    private val session: Session
) : MessageUploadManager {

    @Throws(InvalidProtocolBufferException::class)
    private fun processSendConfirmation(sendConfirmation: SendMessageConfirmation) {
        Timber.i("Processing send confirmation with serverMSN: ${sendConfirmation.serverMsn} and clientMSN: ${sendConfirmation.clientMsn}")

        // If we receive a send confirmation with a server MSN that is greater than what we last
        // downloaded, update our server MSN
        if (sendConfirmation.serverMsn > session.account.downloadMSN) {
            Timber.i("Updating server MSN to ${sendConfirmation.serverMsn}")
            session.account.downloadMSN = sendConfirmation.serverMsn
        }

        // If we receive a send confirmation with a client MSN that is greater than the next
        // expected MSN, the skipped messages are processed as errors
        if (sendConfirmation.clientMsn > session.account.nextExpectedUploadMSN) {
            Timber.e("Received larger than expected send confirmation (${sendConfirmation.clientMsn}). Expected: ${session.account.nextExpectedUploadMSN}")
            // With 5 expected and a confirmation for 8, the bounds passed are 5 and 7, so the
            // confirmed message itself is left to the code below.
            processMessageErrors(session.account.nextExpectedUploadMSN, sendConfirmation.clientMsn - 1L)
        }
        // blockingGet blocks the calling thread until the repository lookup finishes.
        val sent = messageRepository.getSentMessage(sendConfirmation.clientMsn)
                .blockingGet().value as? SelrofenOutbox
        // Returning here leaves the next expected upload MSN unchanged, although the download MSN
        // above may already have moved forward.
        if (sent == null) {
            Timber.e("Unable to find sent message ${sendConfirmation.clientMsn}")
            return
        }

        if (sendConfirmation.hasErrorCode()) {
            Timber.e("Error ${sendConfirmation.errorCode.number} sending message ${sendConfirmation.clientMsn}: ${sendConfirmation.errorDetail}")

            // The try covers only attaching the error to the payload; the message is still marked
            // failed and suspension events still post if parsing or saving throws.
            try {

                // Server codes not listed here all become SERVER_ERROR.
                val internalErrorCode = when (sendConfirmation.errorCode) {
                    SendMessageConfirmation.ErrorCode.VALIDATION_ERROR -> UploadError
                        .ErrorCode.USER_VALIDATION_ERROR
                    SendMessageConfirmation.ErrorCode.DECRYPTION_ERROR -> UploadError
                        .ErrorCode.DECRYPTION_ERROR
                    SendMessageConfirmation.ErrorCode.SUSPENDED_APP -> UploadError
                        .ErrorCode.DEVICE_SUSPENDED
                    SendMessageConfirmation.ErrorCode.SUSPENDED_USER -> UploadError
                        .ErrorCode.USER_SUSPENDED
                    SendMessageConfirmation.ErrorCode.RATE_LIMITED -> UploadError
                        .ErrorCode.MESSAGE_RATE_LIMITED
                    SendMessageConfirmation.ErrorCode.DUPLICATE_MESSAGE -> UploadError
                        .ErrorCode.MESSAGE_ALREADY_SENT
                    else -> UploadError
                        .ErrorCode.SERVER_ERROR
                }

                // The debug message keeps the raw server number, since the mapping above loses it
                // for unlisted codes.
                val error = MessageBody.UploadError.newBuilder()
                        .setErrorCode(internalErrorCode)
                        .setErrorDetail(sendConfirmation.errorDetail)
                        .setDebugMessage("Server error code: ${sendConfirmation.errorCode.number}")
                        .setSourceDevice(1L)
                        .build()

                // The stored payload is parsed and rebuilt, so earlier upload errors stay and this
                // one is appended.
                val updatedMessageBody = MessageBody.parseFrom(sent.messagePayload).toBuilder()
                        .addUploadErrors(error)
                        .build()
                sent.messagePayload = updatedMessageBody.toByteArray()
                sent.save()
            } catch (e: Exception) {
                Timber.e("Unable to add error to message")
                Timber.e(e)
            }

            markMessageAsFailed(sent, true)

            when (sendConfirmation.errorCode) {
                SendMessageConfirmation.ErrorCode.SUSPENDED_APP -> {
                    Timber.i("Device was suspended, posting event")
                    SelrofenCore.postEvent(UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.DEVICE_SUSPENDED))
                }
                SendMessageConfirmation.ErrorCode.SUSPENDED_USER -> {
                    Timber.i("User was suspended, posting event")
                    SelrofenCore.postEvent(UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.USER_SUSPENDED))
                }
                else -> {
                }
            }

            // Returning on error skips updating the next expected upload MSN.
            return
        }

        Timber.i("Message ${sendConfirmation.clientMsn} was successfully sent");
        markMessageAsSucceeded(sent, sendConfirmation.messageId, sendConfirmation.timestamp)

        // After a text or edited text message is sent, send a link preview for it if enabled
        if (SelrofenCore.isSendLinkPreviewsEnabled() && SelrofenConfig.areLinkPreviewsEnabled()) {
            if (sent.messageType == com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_TXT) {
                val messageBody = MessageBody.parseFrom(sent.messagePayload)
                val messageText = messageBody.text
                val convo = convoRepository.get(sent.getVGroupId())

                // A missing convo skips the preview, but the upload MSN below still advances.
                convo?.let {
                    val builder = UploadMessageParams.Builder().setvGroupID(convo.getVGroupID())
                            .setRecipients(convo.getAllUsers())
                            .setTtl(convo.getTTL()).setBor(convo.getBurnOnRead())
                    sendLinkPreviewMessage(builder.build(), sent.srvMsgID, messageText, false)
                }
            } else if (sent.messageType == com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE) {
                val messageBody = MessageBody.parseFrom(sent.messagePayload)
                // Only edits that actually changed content and carry text get a preview, keyed by
                // the edited message's ID.
                if (messageBody.hasEditContent() && messageBody.isContentEdited && messageBody.editContent.hasText()) {
                    val messageText = messageBody.editContent.text
                    val convo = convoRepository.get(sent.getVGroupId())

                    convo?.let {
                        val builder = UploadMessageParams.Builder()
                                .setvGroupID(convo.getVGroupID())
                                .setRecipients(convo.getAllUsers())
                                .setTtl(convo.getTTL()).setBor(convo.getBurnOnRead())
                        sendLinkPreviewMessage(builder.build(), messageBody.editContent.messageID, messageText, true)
                    }
                }
            }
        }

        // This advances only after a success; confirming MSN 7 makes 8 the next expected.
        session.account.updateNextExpectedUploadMSN(sendConfirmation.clientMsn  + 1)
    }
}
