package com.selrofen.messaging

import android.content.Context
import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.config.SelrofenServerConfiguration
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenComposeCtx
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.interceptors.UserSuspensionMonitor
import com.selrofen.proto.MessageProto
import com.selrofen.repository.MessageRepository
import timber.log.Timber

class SelrofenMessageUploadManager : MessageUploadManager {
    private val context: Context
    private val messageRepository: MessageRepository
    private val serverConfig: SelrofenServerConfiguration?

    private var enableSwitchboardUploads = false

    /**
     * The two room control types never carry the bot. Otherwise compliance mode and the server
     * flag must both be on. A null serverConfig counts as disabled.
     */
    private fun requiresComplianceBot(messageType: SelrofenMsgType): Boolean {
        return when {
            messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF -> false
            messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF -> false
            !SelrofenCore.isInComplianceMode() -> false
            serverConfig == null -> false
            !serverConfig.isComplianceBotEnabled -> false
            else -> true
        }
    }

    /**
     * Returns false only when a bot is required but not found locally. Adding the bot changes
     * uploadParams.recipients in place.
     */
    private fun addComplianceBotIfNecessary(uploadParams: MessageUploadParams): Boolean {
        if (!requiresComplianceBot(uploadParams.messageType)) {
            return true
        }
        // Add Compliance Bot
        val deviceConfig = SelrofenCore.getDeviceConfig()
        val complianceBot = SelrofenUser.getUserWithServerIDHash(deviceConfig.complianceBotServerIDHash)
        if (complianceBot == null) {
            Timber.e("Compliance bot is missing")
            return false
        }
        Timber.d("Adding Compliance Bot to message")
        val botConvoUser = SelrofenConvoUser(complianceBot.serverIdHash, uploadParams.vGroupID, SelrofenConvoUser.Role.MEMBER, complianceBot.userSigningKey)
        uploadParams.recipients.add(botConvoUser)
        return true
    }

    /**
     * Private chats accept anything, and control messages are always accepted. Text is accepted
     * only with a command token, and everything else is rejected.
     */
    private fun isSupportedBotMessage(roomType: SelrofenConvo.RoomType, messageClass: SelrofenMsgClass, payload: MessageProto.MessageBodyOrBuilder): Boolean {
        if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            return true
        }
        // Any control message can be processed by a bot
        if (messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
            return true
        }
        // Plain Text messages can be processed when it starts with a command reference
        if (messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT && payload.hasText()) {
            // Only the first space-separated token of the trimmed text is checked. For example, "
            // /help me" checks "/help". Empty text gives one empty token, so tokens[0] always
            // exists.
            val tokens = payload.text.text.trim().split(" ")
            return MessageUploadManager.BOT_COMMAND_REGEX.matcher(tokens[0]).matches()
        }
        return false
    }

    private fun generateComposeContext(uploadParams: MessageUploadParams, convo: SelrofenConvoInterface): SelrofenComposeCtx {
        // Only these four user-facing types pass their TTL and burn-on-read through getAdjustedTTL
        // with the configured maximums. Other types keep the raw values.
        val ttl = if (listOf(
                        SelrofenMsgType.SELROFEN_MSGTYPE_TXT,
                        SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE).contains(uploadParams.messageType)) CoreUtils.getAdjustedTTL(uploadParams.ttl, SelrofenConfig.INSTANCE.maxEnvelopeTTL) else uploadParams.ttl
        val bor = if (listOf(
                        SelrofenMsgType.SELROFEN_MSGTYPE_TXT,
                        SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE).contains(uploadParams.messageType)) CoreUtils.getAdjustedTTL(uploadParams.burnOnRead, SelrofenConfig.INSTANCE.maxBurnOnReadTTL) else uploadParams.burnOnRead
        // Throws unless convo is a non-null SelrofenConvo.
        val composeContext = SelrofenComposeCtx(uploadParams.messageType, (convo as SelrofenConvo?)!!, ttl)
        composeContext.setBOR(bor)
        composeContext.setPayload(uploadParams.messagePayload.build().toByteArray())
        // Room creation is all-or-nothing: with continueOnFailure false, any failed recipient
        // stops the upload in validateAndUploadMessage.
        if (uploadParams.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM) {
            composeContext.setContinueOnFailure(false)
        }
        if (uploadParams.pendingActionsPayload != null) {
            val composeMessage = composeContext.outboxMessage
            composeMessage.setPendingActions(uploadParams.pendingActionsPayload)
        }
        return composeContext
    }

    /**
     * outbox may be null. The SAVE failure event is posted either way, with a null message.
     */
    private fun postSaveFailureEvent(uploadParams: MessageUploadParams, outbox: SelrofenOutbox?, errorMessage: String?) {
        Timber.e("Message failed to save. Error: %s", errorMessage)
        outbox?.setSentState(SelrofenMessage.SentState.UNSENT)
        outbox?.setReadState(SelrofenMessage.ReadState.READ)
        outbox?.save()
        SelrofenCore.postEvent(UploadMessageService.Event(UploadState.SAVE, false, errorMessage, outbox as SelrofenMessageInterface?))
    }

    /**
     * Hides call messages that carry a start info with a non-blank invite id, or that have no
     * start info but a summary or sync call. Other types are never hidden.
     */
    private fun shouldHideUploadMessage(uploadParams: MessageUploadParams): Boolean {
        if (uploadParams.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE && uploadParams.messagePayload.hasCallmessage()) {
            val callMessage = uploadParams.messagePayload.callmessage

            return if (callMessage.hasStartInfo()) {
                callMessage.startInfo.hasInviteMsgId() && !callMessage.startInfo.inviteMsgId.isNullOrBlank()
            } else {
                (callMessage.hasSummary() || callMessage.hasSyncCall())
            }
        }
        return false
    }

    /**
     * Returns false when no compose context was set.
     */
    private fun validateAndUploadMessage(uploadParams: MessageUploadParams): Boolean {
        uploadParams.composeContext?.let { composeContext ->
            val convo = composeContext.convo
            val outbox = composeContext.outboxMessage
            // The outbox is saved as SENDING and a SAVE event is posted before validation, so
            // every later failure updates a message that is already stored.
            outbox.setSentState(SelrofenMessage.SentState.SENDING)

            val shouldHideMessage = shouldHideUploadMessage(uploadParams)
            if (shouldHideMessage) {
                Timber.d("Hiding outbox message<${outbox.id}> of type: ${uploadParams.messageType.name}")
            }
            outbox.setHidden(shouldHideMessage)
            outbox.save()
            SelrofenCore.postEvent(UploadMessageService.Event(UploadState.SAVE, true, outbox.vGroupId, outbox))

            val requiresTransitiveTrustValidation = requiresTransitiveTrustValidation(convo, outbox)
            val unverifiedUsers = when {
                // Users returned by removeUnverifiedUsers are kept separately and later reported
                // as USER_VALIDATION_ERROR, even when the validator results below do not include
                // them.
                requiresTransitiveTrustValidation -> removeUnverifiedUsers(uploadParams.recipients)
                else -> emptyList()
            }
            val (returnCode, validatorResults) = validateUsers(uploadParams.recipients, requiresTransitiveTrustValidation)
            if (returnCode != 0 && SelrofenCore.enableUploadErrors) {
                try {
                    // Return code 3 maps to USER_SUSPENDED, 4 to DEVICE_SUSPENDED, and anything
                    // else to SERVER_ERROR. If adding the error fails, it is only logged, and the
                    // send still fails below.
                    val errorCode = when (returnCode) {
                        3 ->
                            MessageProto.MessageBody.UploadError.ErrorCode.USER_SUSPENDED
                        4 ->
                            MessageProto.MessageBody.UploadError.ErrorCode.DEVICE_SUSPENDED
                        else ->
                            MessageProto.MessageBody.UploadError.ErrorCode.SERVER_ERROR
                    }
                    val uploadError = MessageProto.MessageBody.UploadError.newBuilder()
                            .setErrorCode(errorCode)
                            .setDebugMessage("Server error code: $returnCode")
                            .setSourceDevice(1L)
                            .build()
                    val errorMsgPayload = MessageProto.MessageBody.parseFrom(outbox.messagePayload)
                            .toBuilder()
                            .addUploadErrors(uploadError)
                            .build()
                    outbox.setMessagePayload(errorMsgPayload.toByteArray())
                    outbox.save()
                    composeContext.setPayload(errorMsgPayload.toByteArray())
                } catch (e: Exception) {
                    Timber.e("Unable to add error to message")
                    Timber.e(e)
                }
            }
            // Any nonzero code or missing results ends the send. Codes 3 and 4 also raise the
            // suspension event.
            if (returnCode != 0 || validatorResults == null) {
                Timber.e("Message failed to send. Missing user validation results")
                postSendFailureEvent(uploadParams, outbox, null)
                if (returnCode == 4 || returnCode == 3) {
                    Timber.i("User was suspended, posting event")
                    SelrofenCore.postEvent(UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.USER_SUSPENDED))
                }
                return false
            }

            // An edit must come from the sender of the original message
            if (outbox.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT) {
                try {
                    val body = MessageProto.MessageBody.parseFrom(outbox.messagePayload)
                    val originalMessage: SelrofenMessageInterface? = when {
                        body.hasEdit() -> messageRepository.getMessage(body.edit.messageID).blockingGet().value
                        body.hasEditContent() -> messageRepository.getMessage(body.editContent.messageID).blockingGet().value
                        else -> null
                    }
                    if (originalMessage != null && outbox.sender != originalMessage.sender) {
                        Timber.e("Edit Message is not from original sender")
                        outbox.delete()
                        SelrofenBugReporter.report(Exception("Edit Message is not from original sender"), Severity.ERROR)
                        return false
                    }
                } catch (e: Exception) {
                    Timber.e("Unable to validate edit message")
                    outbox.delete()
                    SelrofenBugReporter.report(e, Severity.ERROR)
                    return false
                }
            }
            // Optimize message upload for self message
            if (unverifiedUsers.isEmpty() && validatorResults.size == 1 && validatorResults[0].apiCode.value == 27) {
                val user = validatorResults[0].user
                if (user.isSelf) {
                    Timber.e("Faking send event because message is only going to this self app")
                    postSendSuccessEvent(uploadParams, outbox, convo)
                    return true
                }
            }

            val failedValidationUsers = HashMap<String, SelrofenUserInterface>()
            val failedValidationErrors = HashMap<String, MessageProto.MessageBody.UploadError.ErrorCode>()
            val startTime = System.currentTimeMillis()
            Timber.d("Benchmark Encode Message started: $startTime")
            var errorDuringValidation = false
            // Runs for every result, even after a failure, so the two maps collect all failing
            // users for the error payload and message.
            validatorResults.forEach { validatorResult ->
                val result = processValidatedUser(composeContext, uploadParams, convo, validatorResult.user, validatorResult.apiCode, failedValidationUsers, failedValidationErrors)
                if (!result) {
                    Timber.e("Unable to validate user: ${validatorResult.user.serverIdHash}")
                    errorDuringValidation = true
                }
            }
            // Any failed user blocks a control message, but for other classes only
            // errorDuringValidation blocks the upload.
            val hasUnverifiedUsers = failedValidationUsers.isNotEmpty() && outbox.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
            if (SelrofenCore.enableUploadErrors) {
                val uploadError = MessageProto.MessageBody.UploadError.newBuilder()
                // Entries with their own error code come first. Then come all failed and
                // unverified users under USER_VALIDATION_ERROR, deduplicated only within that
                // second list.
                failedValidationErrors.takeIf { it.isNotEmpty() }?.let {
                    val failedUsers = it.map { entry ->
                        val failedUserId = entry.key
                        val errorCode = entry.value
                        MessageProto.MessageBody.UploadError.User.newBuilder()
                                .setIdHash(failedUserId)
                                .setErrorCode(errorCode)
                                .build()
                    }
                    uploadError.addAllUsers(failedUsers)
                }
                if ((failedValidationUsers.isNotEmpty() || unverifiedUsers.isNotEmpty())) {
                    val userIDs = listOf(failedValidationUsers.keys, unverifiedUsers.map { it.serverIDHash }).flatten().distinct()
                    val failedUsers = userIDs.map {
                        MessageProto.MessageBody.UploadError.User.newBuilder()
                                .setIdHash(it)
                                .setErrorCode(MessageProto.MessageBody.UploadError.ErrorCode.USER_VALIDATION_ERROR)
                                .build()
                    }
                    uploadError.addAllUsers(failedUsers)
                }
                val errors = uploadError.usersList
                if (errors.isNotEmpty()) {
                    // The top-level error code and source device are set only when at least one
                    // user entry exists. Otherwise the payload is left unchanged.
                    uploadError.errorCode = MessageProto.MessageBody.UploadError.ErrorCode.USER_VALIDATION_ERROR
                    uploadError.sourceDevice = 1L
                    val payload = uploadParams.messagePayload.addUploadErrors(uploadError.build()).build().toByteArray()
                    outbox.setMessagePayload(payload)
                    composeContext.setPayload(payload)
                }
            }
            // A clean validation always uploads; otherwise upload goes ahead only when
            // continueOnFailure is set and the convo is not a private chat.
            val shouldUpload = when {
                !errorDuringValidation && !hasUnverifiedUsers -> true
                composeContext.continueOnFailure && !convo.isPrivateChat -> true
                else -> false
            }
            if (shouldUpload) {
                // Any exception from either upload path is reported and turned into a generic
                // failure event returning false.
                return try {
                    if (enableSwitchboardUploads) {
                        uploadMessageSwitchboard(composeContext, uploadParams, convo, outbox, validatorResults, startTime)
                    } else {
                        uploadMessage(composeContext, uploadParams, convo, outbox, validatorResults, startTime)
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                    SelrofenBugReporter.report(e)
                    postSendFailureEvent(uploadParams, outbox, context.getString(R.string.event_string_an_unknown_error_occurred))
                    false
                }
            } else {
                // Encountered some error, post appropriate user event
                Timber.e("An error occurred while sending the message. Error occurred: $errorDuringValidation, unverified users: $hasUnverifiedUsers, failed users: ${failedValidationUsers.isNotEmpty()}")
                val sb = StringBuilder()
                // With no named failures, such as an error in processValidatedUser alone, the
                // generic validation message is shown instead.
                if (failedValidationUsers.isNotEmpty()) {
                    failedValidationUsers.values.forEach {
                        Timber.e("Failed to validate ${it.serverIdHash}")
                        sb.append(it.primaryName)
                        sb.append(", ")
                    }
                    // Removes the last comma only, so "A, B, " becomes "A, B ".
                    sb.deleteCharAt(sb.lastIndexOf(","))
                } else {
                    sb.append(context.getString(R.string.event_string_validation_error_occurred))
                }
                val errorString = sb.toString()
                postSendFailureEvent(uploadParams, UploadState.UPLOAD, outbox, failedValidationUsers.values.toList(), errorString)
                return false
            }
        }
        return false
    }

}
