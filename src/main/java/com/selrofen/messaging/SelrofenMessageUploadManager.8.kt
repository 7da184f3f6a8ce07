package com.selrofen.messaging

import com.lanbetro.SelrofenCore
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil
import com.selrofen.proto.MessageProto
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session
import com.selrofen.util.addOrRemove
import timber.log.Timber

class SelrofenMessageUploadManager(
    private val messageRepository: MessageRepository,
    private val secureRoomManager: SecureRoomManager,
    private val session: Session): MessageUploadManager {

    /**
     * The outbox message is marked read and sent and saved before any class-specific handling.
     * EDIT and CALL return early, so they skip the notification reply and the final UPLOAD event.
     */
    private fun postSendSuccessEvent(params: MessageUploadParams, message: SelrofenOutbox, convo: SelrofenConvoInterface) {
        message.readState = SelrofenMessage.ReadState.READ
        message.sentState = SelrofenMessage.SentState.SENT
        message.save()

        when (message.msgClass) {
            SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT -> {
                Timber.i("Updating old message with edited payload")
                val newPayload = ControlMessageUtil.parseMessageBody(message.messagePayload)

                val editMessage =
                    if (newPayload.hasEdit())
                        newPayload.edit
                    else
                        null

                val editContentMessage =
                    if (newPayload.hasEditContent())
                        newPayload.editContent
                    else
                        null

                // When the payload holds both, the edit field wins over editContent.
                val originalMessage = when {
                    editMessage != null -> messageRepository.getMessage(editMessage.messageID).blockingGet().value
                    editContentMessage != null -> messageRepository.getMessage(editContentMessage.messageID).blockingGet().value
                    else -> null
                }

                if (originalMessage == null) {
                    Timber.e("Old message does not exist!")
                } else {
                    Timber.d("Updating existing message")

                    // The new payload's isContentEdited decides whether this is the final edit.
                    // Only then is the original flagged as edited, its cached text cleared and the
                    // conversation's last visible message refreshed.
                    val isLastMessage = newPayload.isContentEdited
                    val oldPayload = ControlMessageUtil.parseMessageBody(originalMessage.messagePayload)
                    val oldPayloadBuilder = oldPayload.toBuilder()

                    when (originalMessage.msgClass) {
                        SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> {
                            // the new message contains the updated text, copy it into the original message
                            if (editMessage != null) {
                                oldPayloadBuilder.text = editMessage.linkPreview
                            } else {
                                // Only reached with editMessage null, and a non-null
                                // originalMessage then means editContentMessage was the one looked
                                // up, so the !! cannot fail here.
                                oldPayloadBuilder.text = editContentMessage!!.text
                            }

                            if (isLastMessage) {
                                oldPayloadBuilder.isContentEdited = true
                                oldPayloadBuilder.editTimestamp = message.msgTimestamp

                                originalMessage.clearCachedText()
                                originalMessage.lastEditTimestamp = message.msgTimestamp
                            }
                        }
                        // Location is updated only from an edit field. An editContent payload
                        // leaves a location message's payload unchanged apart from being re-saved.
                        SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> {
                            if (editMessage != null) {
                                // the new message contains the updated location, copy it into the original message
                                val newLocation = editMessage.location
                                oldPayloadBuilder.location = newLocation
                                oldPayloadBuilder.editTimestamp = message.msgTimestamp
                                originalMessage.lastEditTimestamp = message.msgTimestamp
                            }
                        }
                        else -> {
                        }
                    }

                    // update the original message payload to have the new text
                    originalMessage.messagePayload =
                        oldPayloadBuilder.build()
                            .toByteArray()
                    // The original is saved before the SAVE event is posted, so listeners read the
                    // updated payload.
                    originalMessage.save()

                    if (isLastMessage) {
                        convo.refreshLastUserVisibleMessage()
                    }

                    // this will force message list to refresh
                    SelrofenCore.postEvent(
                        UploadMessageService.Event(
                            UploadState.SAVE,
                            true,
                            message.vGroupId,
                            originalMessage
                        )
                    )
                }

                // delete the edit message
                message.delete()
                // The edit message is deleted and announced even when the original could not be
                // found.
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.DELETE,
                        true,
                        message.vGroupId,
                        message
                    )
                )
                return
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION -> {
                Timber.i("Updating old message with reaction change")
                val updatedMessage = ControlMessageUtil.parseMessageBody(message.messagePayload)

                val reactedToMessage = messageRepository.getMessage(updatedMessage.reactionMessage.messageID).blockingGet().value
                if (reactedToMessage == null) {
                    Timber.e("Old message does not exist!")
                } else {
                    Timber.d("Updating existing message")

                    val originalMessage = ControlMessageUtil.parseMessageBody(reactedToMessage.messagePayload)
                    val originalMessageBuilder = originalMessage.toBuilder()

                    // A reaction is added only when the added field is present and true. An absent
                    // field counts as a removal, which matches the REMOVE_REACTION picked for the
                    // pending action below, since an unset added reads as false.
                    val newReactions = addOrRemove(
                        originalMessageBuilder.reactionsList,
                        updatedMessage.reactionMessage.identifier,
                        message.sender.serverIdHash,
                        updatedMessage.reactionMessage.hasAdded() && updatedMessage.reactionMessage.added
                    )

                    // The whole reaction list is replaced by the recomputed one rather than
                    // patched in place.
                    originalMessageBuilder.clearReactions()
                    originalMessageBuilder.addAllReactions(newReactions)

                    reactedToMessage.messagePayload = originalMessageBuilder.build().toByteArray()
                    reactedToMessage.save()

                    // this will force message list to refresh
                    SelrofenCore.postEvent(
                        UploadMessageService.Event(
                            UploadState.SAVE,
                            true,
                            message.vGroupId,
                            reactedToMessage
                        )
                    )

                    // remove the action from the "pending" updates queue
                    removePendingAction(
                        reactedToMessage,
                        if (updatedMessage.reactionMessage.added) PendingAction.ActionType.ADD_REACTION else PendingAction.ActionType.REMOVE_REACTION,
                        updatedMessage.reactionMessage.identifier,
                        true
                    )
                }

                // delete the reaction message
                message.delete()
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.DELETE,
                        true,
                        message.vGroupId,
                        message
                    )
                )
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL -> {
                // The room operation from the upload params is reported back as succeeded,
                // carrying the sent message.
                val localOperation = SecureRoomManager.RoomOperation.Builder(params.secureRoomOperation)
                    .setSuccess(true)
                    .setMessage(message)
                    .build()

                Timber.d("Posting success message")
                secureRoomManager.processRoomPersistenceEvent(localOperation)
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION -> {
                val user = convo.oneToOneUser.user
                val payload = ControlMessageUtil.parseMessageBody(message.messagePayload)
                val keyVerify = payload.keyVerify

                // The branches below are checked in order: postponed, then verified, failed,
                // reset. For example, accept=false and reply=false is failed. accept=false,
                // reply=true with a key is reset. If nothing matches, the status is left as is but
                // the user is still saved.
                val reset = !keyVerify.accept && keyVerify.reply && keyVerify.hasKey()

                // A postponed hash that is present but has zero length does not count as
                // postponed.
                val postponed: Boolean = if (keyVerify.hasPostponedIDHash()) {
                    keyVerify.postponedIDHash.length > 0
                } else {
                    false
                }

                val verified = keyVerify.accept && keyVerify.hasVerifiedKey()

                val failed = !keyVerify.reply && !keyVerify.accept

                when {
                    postponed -> {
                        Timber.i("Marking user as unverified because we sent a postpone verification message")
                        user.userVerificationStatus = SelrofenUserVerificationStatus.UNVERIFIED
                        // Only the postponed and verified outcomes re-add the user to rooms.
                        // Failed and reset only change the status.
                        secureRoomManager.reAddUserToRooms(user)
                    }
                    verified -> {
                        Timber.i("Marking user as verified because we sent a verified verification message")
                        user.userVerificationStatus = SelrofenUserVerificationStatus.VERIFIED

                        secureRoomManager.reAddUserToRooms(user)
                    }
                    failed -> {
                        Timber.w("Marking user as failed because we sent a failure video verification message")
                        user.userVerificationStatus = SelrofenUserVerificationStatus.FAILED
                    }
                    reset -> {
                        Timber.w("Marking user as unverified because we sent a reset video verification message")
                        user.userVerificationStatus = SelrofenUserVerificationStatus.UNVERIFIED
                    }
                }

                user.save()

                convo.refreshLastUserVisibleMessage()

                SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_CALL -> {
                val ccm = ControlMessageUtil.parseMessageBody(message.messagePayload)?.callmessage

                session.callManager.processOutgoingCallMessage(true, convo, message, ccm!!)
                // Returns so that no notification reply or UPLOAD event is posted for call
                // messages.
                return
            }
            else -> {
            }
        }

        // Runs for every class that did not return early above, including reactions.
        if (params.isNotificationReply) {
            SelrofenCore.getNotificationManager().addNewMessageReply(convo, message)
        }

        SelrofenCore.postEvent(
            UploadMessageService.Event(
                UploadState.UPLOAD,
                true,
                message.vGroupId,
                message
            )
        )
    }

    private fun postSendFailureEvent(params: MessageUploadParams, message: SelrofenOutbox, errorMessage: String) {
        // Defaults to the UPLOAD state with no invalidated users.
        postSendFailureEvent(params, UploadState.UPLOAD, message, errorMessage)
    }

    private fun postSendFailureEvent(params: MessageUploadParams, state: UploadState, message: SelrofenOutbox, errorMessage: String) {
        postSendFailureEvent(params, state, message, listOf(), errorMessage)
    }

    private fun postSendFailureEvent(
        params: MessageUploadParams,
        state: UploadState,
        message: SelrofenOutbox,
        invalidatedUsers: List<SelrofenUserInterface>,
        errorMessage: String
    ) {
        Timber.e("Message failed to send. Error message: $errorMessage")

        // With invalidated users, the single event below carries them, so markMessageAsFailed is
        // told not to post its own event and only one failure event goes out.
        markMessageAsFailed(message, withEvent = invalidatedUsers.isEmpty())

        if (invalidatedUsers.isNotEmpty()) {
            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    state,
                    false,
                    errorMessage,
                    message.vGroupId,
                    message,
                    invalidatedUsers
                )
            )
        }
    }

    // region MSN handling

    private fun processUploadHandshake(lastReceivedUploadMSN: Long) {
        // Zero or negative MSNs are ignored, so neither range processing nor a critical error is
        // triggered.
        if (lastReceivedUploadMSN <= 0) {
            Timber.e("Received invalid upload MSN, ignoring: $lastReceivedUploadMSN")
            return
        }

        val clientMSN = session.account.uploadMSN

        when {
            // The client has sent past what the server confirmed. Every sent message from the
            // server's MSN up to the client's is marked failed. For example, server 5 and client 8
            // covers MSNs 5, 6, 7 and 8.
            lastReceivedUploadMSN < clientMSN -> {
                // we are ahead of the server
                processMessageErrors(lastReceivedUploadMSN, clientMSN)
            }
            // The server is ahead of the client. Nothing is repaired locally; the user is only
            // notified.
            lastReceivedUploadMSN > clientMSN -> {
                // the server is ahead of our client
                processCriticalError(clientMSN, lastReceivedUploadMSN)
            }
            else ->
                // everything is in sync, do nothing
                return
        }
    }

    /*
     * Marks the sent messages whose MSN lies in the given range as "failed".
     */
    private fun processMessageErrors(fromMSN: Long, toMSN: Long) {
        Timber.i("Processing message errors from $fromMSN to $toMSN")

        // The range is inclusive at both ends.
        messageRepository
            .getSentMessages(fromMSN..toMSN)
            .map { it as SelrofenOutbox }
            .blockingForEach { message ->
                Timber.i("Marking message with MSN ${message.uploadMSN} as failed")
                // The upload error is appended only when the flag is on. A payload that fails to
                // parse is logged and skipped, and the message is still marked failed below.
                if (SelrofenCore.enableUploadErrors) {
                    try {
                        val error = MessageProto.MessageBody.UploadError.newBuilder()
                            .setErrorCode(MessageProto.MessageBody.UploadError.ErrorCode.SERVER_ERROR)
                            .setSourceDevice(1L)
                            .build()

                        message.messagePayload =
                            MessageProto.MessageBody
                                .parseFrom(message.messagePayload)
                                .toBuilder()
                                .addUploadErrors(error)
                                .build()
                                .toByteArray()

                        message.save()
                    } catch (e: Exception) {
                        Timber.e("Unable to add error to message")
                        Timber.e(e)
                    }
                }

                // Runs whether or not the upload error could be recorded.
                markMessageAsFailed(message, withEvent = true)
            }
    }

    private fun processCriticalError(currentMSN: Long, lastSeenMSN: Long) {
        Timber.e("Critical upload error detected. client MSN: $currentMSN, server MSN: $lastSeenMSN")

        SelrofenCore.getNotificationManager().notifyCriticalUploadError(currentMSN, lastSeenMSN)
    }

    // endregion
}
