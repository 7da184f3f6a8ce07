package com.selrofen.messaging

import android.content.Context
import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenComposeCtx
import com.lanbetro.selrofen.SelrofenMemberKeys
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_CALL
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_FILE
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_TXT
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUserValidatorResult
import com.selrofen.files.FileManager
import com.selrofen.networking.NetworkClient
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.session.Session
import com.selrofen.util.isEmpty
import com.selrofen.util.logNetworkError
import com.selrofen.util.SelrofenAppClock

import javax.net.ssl.SSLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import timber.log.Timber

class SelrofenMessageUploadManager(
    private val encodeMessageUseCase: EncodeMessageUseCase,
    private val validateUsersUseCase: ValidateUsersUseCase,
    private val context: Context,
    private val appClock: SelrofenAppClock,
    private val eventQueue: EventQueue,
    private val networkClient: NetworkClient,
    private val outboxRepository: OutboxRepository,
    private val filesRepository: FilesRepository,
    private val convoRepository: ConvoRepository,
    private val fileManager: FileManager,
    private val session: Session
) : MessageUploadManager {

    // <editor-fold desc="Helper functions">

    /**
     * Upload a message to the network
     * Returns true if the message was successfully uploaded
     * Returns false if the upload failed.
     *
     * This function will post a failure event if it failed.
     */
    private fun uploadMessage(
        composeContext: SelrofenComposeCtx,
        uploadParams: MessageUploadParams,
        convo: SelrofenConvoInterface,
        outboxMessage: SelrofenOutbox,
        validationResults: List<SelrofenUserValidatorResult>,
        encodeMessageStartTime: Long
    ): Boolean {
        val messageType = outboxMessage.messageType

        //
        // Setup Signing Keys
        //
        if ((convo.isSecureRoom || convo.isGroupConversation)
            && messageType != SELROFEN_MSGTYPE_CTRL_ROOMWTF
        ) {
            // Each recipient is signed for with the conversation member's transitive key when the
            // conversation knows that user, otherwise with the recipient's own signing key.
            // RoomWTF messages skip this step.
            val memberKeysList = arrayListOf<SelrofenMemberKeys>()
            composeContext.recipients.forEach { vGroupUserInfo ->
                when (val convoUser = convo.getUser(vGroupUserInfo.serverIdHash)) {
                    null -> {
                        memberKeysList.add(
                            SelrofenMemberKeys(
                                vGroupUserInfo.serverIdHash,
                                vGroupUserInfo.userSigningKey
                            )
                        )
                    }
                    else -> {
                        memberKeysList.add(
                            SelrofenMemberKeys(
                                vGroupUserInfo.serverIdHash,
                                convoUser.transitiveKey
                            )
                        )
                    }
                }
            }
            // Must be set before getComposeReceipt below, which is the first compose to run after
            // this step.
            composeContext.signingKeys = memberKeysList
        }
        // </editor-fold>

        // <editor-fold desc="Compose Message">
        // Run our compose message code and then send the message
        val composeStartTime = appClock.getCurrentTime()
        // A var because a file upload through the proxy replaces this receipt with a second
        // compose.
        var composeReceipt = composeContext.getComposeReceipt(
            composeStartTime,
            validationResults.toTypedArray()
        )

        // Don't hold on to unnecessary key info
        composeContext.recipients.forEach { it.clearAppKeyInfo() }

        // Measured with the system clock rather than appClock, so encodeMessageStartTime must come
        // from System.currentTimeMillis too.
        val benchmarkMessageEnd = System.currentTimeMillis()
        Timber.d("Benchmark Encode Message total time: " + (benchmarkMessageEnd - encodeMessageStartTime))

        //
        // Post Send Call Handling
        //

        // 1. bad COMPOSE status/keys are possible (though unexpected)
        // 2. SelrofenComposeReceipt could come back nil BUT it could ALSO be a WTF or TITF situation.
        val useComposeReceipt = (composeReceipt != null &&
                (!composeContext.isErrorState || composeContext.status.value == 0))
        // A receipt is used when it is non-null and the context is either not in an error state or
        // reports status 0.
        if (useComposeReceipt) {
            // Now upload a message
            // Perform network operation only when we have a piece of cached message

            // For File type we also need to upload the file
            if (outboxMessage.msgClass == SELROFEN_MSGCLASS_FILE) {
                // Upload the File first before uploading the message
                // We throw an error if we couldn't upload the file
                val canUploadFile: Boolean = if (session.fileApiVersion >= 2) {
                    // File messages must carry fileUploadParams; this runs before the try below,
                    // so a null here is not turned into a failure event.
                    val response = fileManager.uploadFileWithProxy(uploadParams.fileUploadParams!!.guid)
                    if (response == null || response.guid.isEmpty()) {
                        postSendFailureEvent(
                            uploadParams, outboxMessage,
                            context.getString(R.string.event_string_unable_to_upload_file)
                        )
                        return false
                    }
                    // The proxy may return a different guid, so the params and the file metadata
                    // both take it before the payload is rebuilt and serialized.
                    uploadParams.fileUploadParams!!.guid = response.guid
                    uploadParams.messagePayload.fileBuilder.fileMetadataBuilder.guid = response.guid
                    uploadParams.messagePayload.fileBuilder.fileMetadataBuilder.domain = response.domain
                    val payload = uploadParams.messagePayload.build().toByteArray()
                    outboxMessage.messagePayload = payload
                    composeContext.payload = payload
                    // Compose again so the receipt carries the updated payload
                    composeReceipt = composeContext.getComposeReceipt(appClock.getCurrentTime(), validationResults.toTypedArray())
                    true
                } else {
                    fileManager.uploadFile(uploadParams.fileUploadParams!!.guid)
                }

                // On the proxy path this is always true, because a failed proxy upload has already
                // returned; only uploadFile can make it false.
                if (!canUploadFile) {
                    postSendFailureEvent(
                        uploadParams, outboxMessage,
                        context.getString(R.string.event_string_unable_to_upload_file)
                    )
                    return false
                }
            }
            // Taken from the final receipt, which is the recomposed one for proxy file uploads.
            outboxMessage.cachedKey = composeReceipt.msgKeyCache

            try {
                // This sits inside the try, so a missing active session ends in the non-retryable
                // failure event below.
                val activeSession = SelrofenSession.getActiveSession()!!
                val response = networkClient.performRequest(
                    "postMessage.php",
                    activeSession.appID,
                    composeReceipt.jsonForUpload,
                    composeReceipt.msgBlobForUpload
                )

                if (response.isSuccessful) {
                    // A null body is passed through as null data to processPostMessageResult.
                    val data = response.body?.bytes()

                    // Call SelrofenSDK to process this result
                    val status = composeContext.processPostMessageResult(data)

                    // A server-side error status posts a failure carrying the status text and is
                    // not retried.
                    if (!status.isError()) {
                        // Update Conversation Info and notify listeners
                        if (outboxMessage.msgClass != SELROFEN_MSGCLASS_CONTROL &&
                            outboxMessage.msgClass != SELROFEN_MSGCLASS_EDIT &&
                            outboxMessage.msgClass != SELROFEN_MSGCLASS_REACTION
                        ) {
                            // Control, edit and reaction messages leave the conversation's
                            // timestamps and last visible message unchanged.
                            convo.lastUpdateTimestamp = outboxMessage.msgTimestamp
                            convo.lastUserVisibleMessage = outboxMessage as SelrofenMessageInterface
                            convo.lastOutgoingMessageTimestamp = outboxMessage.msgTimestamp
                            if (outboxMessage.msgClass == SELROFEN_MSGCLASS_CALL) {
                                convo.refreshLastUserVisibleMessage()
                            }
                            convoRepository.add(convo)
                        }
                        if (convo.isPrivateChat && composeContext.recipients.size > 1) {// track when this user was last messaged
                            convo.oneToOneUser.user.setLastMessaged()
                        }

                        // Report success unless it is a RoomTITF or RoomWTF message
                        if (outboxMessage.messageType !== SELROFEN_MSGTYPE_CTRL_ROOMWTF
                            && outboxMessage.messageType !== SELROFEN_MSGTYPE_CTRL_ROOMTITF
                        ) {
                            postSendSuccessEvent(uploadParams, outboxMessage, convo)

                            // Send a link preview for a successfully sent message.
                            if (SelrofenCore.isSendLinkPreviewsEnabled() && SelrofenConfig.areLinkPreviewsEnabled()) {
                                // Link previews are sent only after the success event, and only
                                // for plain text and for edits whose edit content has text.
                                when (outboxMessage.messageType) {
                                    SELROFEN_MSGTYPE_TXT -> {
                                        val messageBody =
                                            MessageBody.parseFrom(outboxMessage.messagePayload)
                                        val text = messageBody.text
                                        sendLinkPreviewMessage(
                                            uploadParams.toLegacyParams(),
                                            outboxMessage.srvMsgID,
                                            text,
                                            isContentEdited = false
                                        )
                                    }
                                    SELROFEN_MSGTYPE_EDIT_MESSAGE -> {
                                        val messageBody =
                                            MessageBody.parseFrom(outboxMessage.messagePayload)
                                        if (messageBody.hasEditContent() && messageBody.isContentEdited
                                            && messageBody.editContent.hasText()
                                        ) {
                                            val text = messageBody.editContent.text
                                            // An edit's preview is keyed to the edited message's
                                            // ID from the edit content, not to this message's
                                            // srvMsgID.
                                            sendLinkPreviewMessage(
                                                uploadParams.toLegacyParams(),
                                                messageBody.editContent.messageID,
                                                text,
                                                isContentEdited = true
                                            )
                                        }
                                    }
                                    else -> Unit
                                }
                            }
                        } else {
                            // Delete the outbox item
                            outboxMessage.delete()
                            // WTF and TITF messages report no success event and their outbox item
                            // is deleted even though the server accepted them, so the caller
                            // receives false.
                            return false
                        }
                        return true
                    } else {
                        //
                        // Error. No retry.
                        //
                        Timber.e("Message failed to send. Server returned an error: %d", status.value)
                        postSendFailureEvent(uploadParams, outboxMessage, status.toString(context))
                    }
                } else {
                    //
                    // Unsuccessful network response
                    //
                    Timber.e("Message failed to send. Network error while sending message. HTTP code: %d", response.code)
                    // Closing releases the failed response; an exception from close is ignored so
                    // the failure event is still posted.
                    try {
                        response.close()
                    } catch (ignore: Exception) {
                    }

                    postSendFailureEvent(
                        uploadParams, outboxMessage,
                        context.getString(R.string.event_string_unknown_error_sending_message)
                    )
                }
            } catch (e: Exception) {
                //
                // Exception when invoking NetworkService.performRequest
                //
                logNetworkError(e)

                // SSL, unknown-host and timeout failures post a null reason so a retry stays
                // allowed; every other exception posts a reason and ends retries.
                if (e is SSLException || e is UnknownHostException || e is SocketTimeoutException) {
                    // these are network errors. We allow a retry for these
                    postSendFailureEvent(uploadParams, outboxMessage, null)
                } else {
                    // these are fatal errors. do not retry
                    postSendFailureEvent(
                        uploadParams, outboxMessage,
                        context.getString(R.string.event_string_unknown_error_sending_message)
                    )
                }
            }

            // Every failed upload path above has already posted its failure event, so only false
            // is returned here.
            return false
        } else if ((composeContext.recipients.isNotEmpty() && messageType == SELROFEN_MSGTYPE_CTRL_ROOMWTF)
            || messageType === SELROFEN_MSGTYPE_CTRL_ROOMTITF
        ) {
            //
            // If compose receipt is missing then we need to see if this is a control message
            // that still needs to be sent.
            //
            Timber.d("Resending WTF/TITF message for convo ${outboxMessage.vGroupId}")

            // save the message so we have a reference to it later
            outboxMessage.save()

            // Resend the message to all the affected users
            UploadMessageService.resendMessage(
                context,
                outboxMessage.vGroupId,
                outboxMessage.id,
                uploadParams.secureRoomOperation
            )
            // we return false since this message isn't ready to be marked
            // as a successful message yet
            return false
        } else if (composeContext.recipients.isEmpty()) {
            //
            // The message is ready to be marked as a successful message,
            // but it won't be uploaded since there are no recipients
            //
            postSendSuccessEvent(uploadParams, outboxMessage, convo)
            // With no recipients nothing is uploaded, yet the message is reported as sent.
            return true
        } else {
            // bad COMPOSE status/keys are possible (though unexpected)
            Timber.e(
                "Message failed to send. Compose receipt is missing or context is in an error state. Error: %d",
                composeContext.status.value
            )

            // Unlike the other failures, this one passes UploadState.UPLOAD explicitly.
            postSendFailureEvent(
                uploadParams, UploadState.UPLOAD, outboxMessage,
                context.getString(R.string.event_string_an_unknown_error_occurred)
            )
        }
        return false
    }

}
