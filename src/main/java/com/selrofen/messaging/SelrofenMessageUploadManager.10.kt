package com.selrofen.messaging

import com.lanbetro.SelrofenCore
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil
import com.selrofen.proto.MessageProto
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session
import com.selrofen.util.addOrRemove
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import timber.log.Timber

class SelrofenMessageUploadManager(
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository,
    private val secureRoomManager: SecureRoomManager,
    private val session: Session
) : MessageUploadManager {

    /**
     * Maps an outbox message id to the wall-clock millisecond time its resend began, so a quick
     * failure can be held back until at least one second has passed.
     */
    private val resendMessageStartTime = ConcurrentHashMap<Int, Long>()

    private fun markMessageAsSucceeded(message: SelrofenOutbox, messageID: String, timestamp: Long) {
        Timber.i("Marking message ${message.srvMsgID} as succeeded")
        resendMessageStartTime.remove(message.id)
        // Read before the message is saved or deleted, so the branches below still see the
        // original class.
        val msgClass = message.msgClass
        message.srvMsgID = messageID
        // The server timestamp is in microseconds, e.g. 5250000 gives msgTimestamp 5 and usec
        // 250000.
        message.msgTimestamp = TimeUnit.MICROSECONDS.toSeconds(timestamp)
        // Sub-second part of the microsecond timestamp
        message.usec = (timestamp % 1000000)
        message.readState = SelrofenMessage.ReadState.READ
        message.sentState = SelrofenMessage.SentState.SENT
        message.save()

        // Edits, these two room control types and reactions are not kept in the outbox once sent;
        // anything else stays and only drops its attempted-upload pending action.
        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE) {
            message.delete()
        } else {
            removePendingAction(message, PendingAction.ActionType.ATTEMPTED_UPLOAD, "", true)
        }

        // Throws if the conversation is missing; the failure path below tolerates that instead.
        val wci = convoRepository.get(message.vGroupId)!!

        // Only user-visible classes move the conversation's timestamps and preview; control, edit
        // and reaction messages leave them alone.
        if (msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL && msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT && msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
            wci.lastUpdateTimestamp = message.msgTimestamp
            wci.setLastUserVisibleMessage(message)
            wci.lastOutgoingMessageTimestamp = message.msgTimestamp
            if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
                wci.refreshLastUserVisibleMessage()
            }
            convoRepository.add(wci)
        }

        var edited: SelrofenMessageInterface? = null
        if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT) {
            Timber.i("Updating old message with edited payload")
            val messageBody = ControlMessageUtil.parseMessageBody(message.messagePayload)
            var edit: MessageProto.MessageBody.Edit? = null
            var content: MessageProto.MessageBody.EditContent? = null

            // An Edit and an EditContent both point at the original message by ID; if neither is
            // present, nothing is edited and the edit is still deleted below.
            if (messageBody.hasEdit()) {
                edit = messageBody.edit
                edited = messageRepository.getMessage(edit.messageID).blockingGet().value
            } else if (messageBody.hasEditContent()) {
                content = messageBody.editContent
                edited = messageRepository.getMessage(content.messageID).blockingGet().value
            }

            if (edited == null) {
                Timber.e("Old message does not exist!")
            } else {
                Timber.d("Updating existing message")
                // Only a content edit changes what the conversation preview shows, so only then is
                // it refreshed.
                val shouldRefreshLastUserVisibleMessage = messageBody.isContentEdited
                val existingMessageBody =
                    ControlMessageUtil.parseMessageBody(edited.messagePayload)
                val existingMessageBodyBuilder = existingMessageBody.toBuilder()
                when (edited.msgClass) {
                    SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> {
                        // A normal edit -> fill in the updated text
                        if (edit != null) {
                            existingMessageBodyBuilder.text = edit.linkPreview
                        } else {
                            existingMessageBodyBuilder.text = content!!.text
                        }
                        if (messageBody.isContentEdited) {
                            existingMessageBodyBuilder.isContentEdited = true
                            existingMessageBodyBuilder.editTimestamp = message.msgTimestamp
                            edited.clearCachedText()
                            edited.lastEditTimestamp = message.msgTimestamp
                        }
                    }
                    // Only the Edit form carries a location; an EditContent leaves a location
                    // message's body as it was.
                    SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> if (edit != null) {
                        // Just update the location and leave everything else untouched.
                        existingMessageBodyBuilder.location = edit.location
                        existingMessageBodyBuilder.editTimestamp = message.msgTimestamp
                        edited.lastEditTimestamp = message.msgTimestamp
                    }
                    else -> {
                    }
                }

                // The payload is rebuilt and saved for every class, so unhandled classes get their
                // own body written back unchanged.
                edited.messagePayload = existingMessageBodyBuilder.build().toByteArray()
                edited.save()

                if (shouldRefreshLastUserVisibleMessage) {
                    wci.refreshLastUserVisibleMessage()
                }

                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.SAVE,
                        true,
                        message.vGroupId,
                        edited
                    )
                )
            }

            // We always delete edits regardless of whether or not the original message was found
            message.delete()

            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    UploadState.DELETE,
                    true,
                    message.vGroupId,
                    message
                )
            )

            // Returning here skips the reply notification and the final UPLOAD event sent for
            // other classes.
            return
        } else if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
            Timber.i("Updating old message with reaction change")
            val sender = message.sender
            val senderIDHash = sender.serverIdHash
            val messageBody = ControlMessageUtil.parseMessageBody(message.messagePayload)
            val reaction = messageBody.reactionMessage
            edited = messageRepository.getMessage(reaction.messageID).blockingGet().value
            if (edited == null) {
                Timber.e("Old message does not exist!")
            } else {
                Timber.d("Updating existing message")
                val existingMessageBody =
                    ControlMessageUtil.parseMessageBody(edited.messagePayload)
                val existingMessageBodyBuilder = existingMessageBody.toBuilder()
                val originalReactionDataList = existingMessageBodyBuilder.reactionsList
                // A reaction without the added field counts as a removal.
                val updatedReactionDataList = addOrRemove(
                    originalReactionDataList,
                    reaction.identifier,
                    message.sender.serverIdHash,
                    reaction.hasAdded() && reaction.added
                )
                existingMessageBodyBuilder.clearReactions()
                existingMessageBodyBuilder.addAllReactions(updatedReactionDataList)
                edited.messagePayload = existingMessageBodyBuilder.build().toByteArray()
                edited.save()

                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.SAVE,
                        true,
                        message.vGroupId,
                        edited
                    )
                )
                removePendingAction(
                    edited,
                    if (reaction.added) PendingAction.ActionType.ADD_REACTION else PendingAction.ActionType.REMOVE_REACTION,
                    reaction.identifier,
                    true
                )
            }

            // The reaction message is dropped even when the target was not found; unlike edits,
            // execution continues to the UPLOAD event below.
            message.delete()

            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    UploadState.DELETE,
                    true,
                    message.vGroupId,
                    message
                )
            )
        } else if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
            val operation =
                SecureRoomManager.RoomOperation.Builder(message)
                    .setSuccess(true)
                    .build()
            Timber.d("Posting success message")
            secureRoomManager.processRoomPersistenceEvent(operation)
        } else if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION) {
            val oneToOneUser = wci.oneToOneUser
            // Key validation is expected only in one-to-one conversations; the assertion throws
            // otherwise.
            val user = oneToOneUser!!.user
            val messageBody = ControlMessageUtil.parseMessageBody(message.messagePayload)
            val verification = messageBody.keyVerify
            val resetRequest =
                !verification.accept && verification.reply && verification.hasKey()
            val postponed =
                verification.hasPostponedIDHash() && verification.postponedIDHash.length > 0
            val verified =
                verification.accept && verification.hasVerifiedKey()
            val failed = !verification.reply && !verification.accept
            // The checks are ordered, so postponed wins over verified, failed and reset. If none
            // matches, the status is left as it was but the user is still saved.
            if (postponed) {
                Timber.i("Marking user as unverified because we sent a postpone verification message")
                user.userVerificationStatus = SelrofenUserVerificationStatus.UNVERIFIED
                secureRoomManager.reAddUserToRooms(user)
            } else if (verified) {
                Timber.i("Marking user as verified because we sent a verified verification message")
                user.userVerificationStatus = SelrofenUserVerificationStatus.VERIFIED
                secureRoomManager.reAddUserToRooms(user)
            } else if (failed) {
                Timber.w("Marking user as failed because we sent a failure video verification message")
                user.userVerificationStatus = SelrofenUserVerificationStatus.FAILED
            } else if (resetRequest) {
                Timber.w("Marking user as unverified because we sent a reset video verification message")
                user.userVerificationStatus = SelrofenUserVerificationStatus.UNVERIFIED
            }
            user.save()
            wci.refreshLastUserVisibleMessage()
            SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()
        } else if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            val messageBody = ControlMessageUtil.parseMessageBody(message.messagePayload)
            val callMessage = messageBody?.callmessage
            session.callManager.processOutgoingCallMessage(true, wci, message, callMessage!!)
            // The call manager takes over, so no reply notification or UPLOAD event is posted for
            // calls.
            return
        }

        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {
            SelrofenCore.getNotificationManager().addNewMessageReply(wci, message)
        }

        SelrofenCore.postEvent(
            UploadMessageService.Event(
                UploadState.UPLOAD,
                true,
                "",
                message.vGroupId,
                message,
                emptyList()
            )
        )
    }

    private fun markMessageAsFailed(message: SelrofenOutbox, withEvent: Boolean = true) {
        if (resendMessageStartTime.containsKey(message.id)) {
            // If the entry disappears between the check and the read, the fallback of now gives a
            // full one-second delay.
            val startTime: Long = resendMessageStartTime[message.id] ?: System.currentTimeMillis()
            // E.g. a resend that began 300 ms ago waits another 700 ms; one that began over a
            // second ago does not wait.
            val delay = 1000 - (System.currentTimeMillis() - startTime)
            if (delay > 0) {
                message.readState = SelrofenMessage.ReadState.READ
                // While the calling thread sleeps, the message shows as still sending rather than
                // failed.
                message.sentState = SelrofenMessage.SentState.SENDING
                message.save()
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.SAVE,
                        true,
                        message.vGroupId,
                        message
                    )
                )
                Timber.d("Delaying failed resend notification for $delay milliseconds on message ID<${message.id}>")
                // Blocks the calling thread for the remaining time.
                Thread.sleep(delay)
            }
            // Cleared so a later failure of the same message is not delayed again.
            resendMessageStartTime.remove(message.id)
        }

        // The same classes and types discarded on success are discarded on failure; everything
        // else stays as unsent, ready for a retry.
        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE) {
            message.delete()
        } else {
            message.readState = SelrofenMessage.ReadState.READ
            message.sentState = SelrofenMessage.SentState.UNSENT
            addPendingAction(message, PendingAction.ActionType.ATTEMPTED_UPLOAD, "")
            message.save()
        }

        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
            val operation =
                SecureRoomManager.RoomOperation.Builder(message)
                    .setSuccess(false)
                    .build()
            Timber.d("Posting failure room persistence event")
            secureRoomManager.processRoomPersistenceEvent(operation)
        }

        // May be null here; every step that needs the conversation is skipped then.
        val wci = convoRepository[message.vGroupId]
        wci?.let {
            SelrofenCore.getNotificationManager().cancelNewMessageReply(wci, message)
        }

        if (wci != null && message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            val messageBody = ControlMessageUtil.parseMessageBody(message.messagePayload)
            val callMessage = messageBody?.callmessage
            // Throws if the payload has no call message.
            session.callManager.processOutgoingCallMessage(false, wci, message, callMessage!!)
        }

        // Post event
        if (withEvent) {
            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    UploadState.UPLOAD,
                    false,
                    "",
                    message.vGroupId,
                    message,
                    emptyList()
                )
            )
        }
    }

    companion object
}
