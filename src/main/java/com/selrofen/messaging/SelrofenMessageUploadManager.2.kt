package com.selrofen.messaging

import android.content.Context
import com.google.protobuf.ByteString
import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.files.FileManager
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import com.selrofen.session.Session
import com.selrofen.util.isEmpty
import com.selrofen.util.SelrofenAppClock
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Queues outgoing messages and edits; every public send method builds its params, offers them to
 * uploadQueue and calls processUploads, so queue order is send order.
 */
class SelrofenMessageUploadManager(
    private val context: Context,
    private val appClock: SelrofenAppClock,
    private val convoRepository: ConvoRepository,
    private val fileManager: FileManager,
    private val session: Session,
    private val uploadQueue: ConcurrentLinkedQueue<MessageUploadParams>
) : MessageUploadManager {

    override fun sendLocationMessage(
        params: UploadMessageParams,
        latitude: Double,
        longitude: Double,
        expiration: Long
    ) {
        val uploadParams = MessageUploadParams(params)
        val locationMessage = MessageProto.MessageBody.Location.newBuilder()
            .setLatitude(latitude)
            .setLongitude(longitude)
            .setShareExpiration(expiration)
            .build()
        uploadParams.messagePayload.location = locationMessage
        uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE
        uploadQueue.offer(uploadParams)
        processUploads()
    }

    override fun sendLinkPreviewMessage(
        params: UploadMessageParams,
        messageID: String,
        text: MessageProto.MessageBody.Text,
        isContentEdited: Boolean
    ) {
        // Any exception ends this method after a debug log, with nothing queued for the edit.
        try {
            val messageText = text.text
            val links = parseSecureLinks(messageText)
            val urls = links

            // No links: just send the existing text without link previews if the content was edited
            if (urls.isEmpty()) {
                if (isContentEdited) {
                    val listFormattedLinks =
                        text.toBuilder()
                            .clearLinks()
                    val uploadParams = MessageUploadParams(params)
                    uploadParams.messagePayload.editContent =
                        MessageProto.MessageBody.EditContent.newBuilder()
                            .setMessageID(messageID).setText(listFormattedLinks.build()).build()
                    uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
                    uploadQueue.offer(uploadParams)
                    processUploads()
                }
                return
            }

            val richLinks = RichLinkParser()
            // The last argument is true only when the session's file API version is 2 or higher.
            val linkData = richLinks.parseCoroutine(
                urls,
                fileManager, session.fileApiVersion >= 2
            )
            if (linkData.links.isNotEmpty()) {
                Timber.i("Sending rich links edit message with ${linkData.links.size} link previews")
                val linkMessageBuilders = arrayListOf<LinkProto.Link>()
                linkData.links.forEach { item ->
                    val linkBuilder = LinkProto.Link.newBuilder()
                    // Empty strings count as absent, so the builder keeps its default for those
                    // fields.
                    if (!item.url.isNullOrEmpty()) {
                        linkBuilder.url = item.url
                    }
                    // ogSiteName wins over siteName and ogTitle over titleTag; the other fields
                    // have no fallback.
                    if (!item.ogSiteName.isNullOrEmpty()) {
                        linkBuilder.siteName = item.ogSiteName
                    } else if (!item.siteName.isNullOrEmpty()) {
                        linkBuilder.siteName = item.siteName
                    }
                    if (!item.ogTitle.isNullOrEmpty()) {
                        linkBuilder.pageTitle = item.ogTitle
                    } else if (!item.titleTag.isNullOrEmpty()) {
                        linkBuilder.pageTitle = item.titleTag
                    }
                    if (!item.ogDescription.isNullOrEmpty()) {
                        linkBuilder.description = item.ogDescription
                    }
                    if (!item.ogImage.isNullOrEmpty()) {
                        linkBuilder.imageUrl = item.ogImage
                    }
                    if (!item.favIconUrl.isNullOrEmpty()) {
                        linkBuilder.favIconUrl = item.favIconUrl
                    }
                    linkBuilder.originallySentByUser = SelrofenSession.getActiveSession()?.usernameHash
                    linkBuilder.originallySentTimestamp = SelrofenCore.coreContext.appClock.currentTime

                    linkMessageBuilders.add(linkBuilder.build())
                }
                // Any links already on the text are replaced by the parsed previews.
                val listFormattedLinksBuilder =
                    text.toBuilder()
                        .clearLinks()
                        .addAllLinks(linkMessageBuilders)
                linkData.imageMeta?.let { imageMeta ->
                    val imageMetaBuilder = LinkProto.LinkImageMeta.newBuilder()
                        .setGuid(imageMeta.guid)
                        .setFileHash(imageMeta.fileHash)
                        .setKey(ByteString.copyFrom(imageMeta.key))
                    if (imageMeta.domain != null) {
                        imageMetaBuilder.domain = imageMeta.domain
                    }
                    val linkImageMeta = imageMetaBuilder.build()
                    listFormattedLinksBuilder.linkImageMeta = linkImageMeta
                }
                // An edited message goes out as EditContent, with the previews on the full text;
                // an unedited one goes out as Edit, carrying only the link preview.
                if (isContentEdited) {
                    val uploadParams = MessageUploadParams(params)
                    uploadParams.messagePayload.editContent =
                        MessageProto.MessageBody.EditContent.newBuilder()
                            .setMessageID(messageID)
                            .setText(listFormattedLinksBuilder.build()).build()
                    uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
                    uploadQueue.offer(uploadParams)
                    processUploads()
                } else {
                    val uploadParams = MessageUploadParams(params)
                    uploadParams.messagePayload.edit =
                        MessageProto.MessageBody.Edit.newBuilder()
                            .setMessageID(messageID).setLinkPreview(listFormattedLinksBuilder.build()).build()
                    uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
                    uploadQueue.offer(uploadParams)
                    processUploads()
                }
            } else if (isContentEdited) {
                val listFormattedLinks =
                    text.toBuilder()
                        .clearLinks()
                val uploadParams = MessageUploadParams(params)
                uploadParams.messagePayload.editContent =
                    MessageProto.MessageBody.EditContent.newBuilder()
                        .setMessageID(messageID).setText(listFormattedLinks.build()).build()
                uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
                uploadQueue.offer(uploadParams)
                processUploads()
            }
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    override fun sendEditTextMessage(
        params: UploadMessageParams,
        messageID: String,
        text: MessageProto.MessageBody.Text
    ) {
        val uploadParams = MessageUploadParams(params)
        uploadParams.messagePayload.editContent =
            MessageProto.MessageBody.EditContent.newBuilder()
                .setMessageID(messageID).setText(text).build()
        // Only this path sets isContentEdited; the link-preview edit paths above leave it unset.
        uploadParams.messagePayload.isContentEdited = true
        uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
        uploadQueue.offer(uploadParams)
        processUploads()
    }

    override fun sendEditLocationMessage(
        params: UploadMessageParams,
        messageID: String,
        location: MessageProto.MessageBody.Location
    ) {
        val uploadParams = MessageUploadParams(params)
        uploadParams.messagePayload.edit =
            MessageProto.MessageBody.Edit.newBuilder()
                .setMessageID(messageID).setLocation(location).build()
        uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
        uploadQueue.offer(uploadParams)
        processUploads()
    }

    override fun sendReactionMessage(
        params: UploadMessageParams,
        messageID: String,
        identifier: String,
        add: Boolean
    ) {
        // The pending action is recorded before the reaction message is queued.
        addPendingActionAsync(
            messageID,
            if (add) PendingAction.ActionType.ADD_REACTION else PendingAction.ActionType.REMOVE_REACTION,
            identifier
        )
        val uploadParams = MessageUploadParams(params)
        uploadParams.messagePayload.reactionMessage =
            MessageProto.MessageBody.ReactionMessage.newBuilder()
                .setMessageID(messageID).setIdentifier(identifier)
                .setAdded(add).build()
        uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE
        uploadQueue.offer(uploadParams)
        processUploads()
    }

    override fun sendDeletePrivateChatMessage(vGroupID: String) {
        val params = MessageUploadParams(vGroupID)
        params.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_DELETEROOM
        params.secureRoomOperation = SecureRoomManager.RoomOperation.Builder()
            .setvGroupID(vGroupID)
            .setOperation(SecureRoomManager.Operation.DELETE_ROOM)
            .build()
        params.messagePayload.control = MessageProto.MessageBody.Control.newBuilder()
            .setDestroy(MessageProto.MessageBody.Control.Destroy.newBuilder()
                .build())
            .build()
        // The only recipient is the session user in the MASTER role.
        params.recipients = listOf(SelrofenConvoUser(session.usernameHash,
            vGroupID, SelrofenConvoUser.Role.MASTER,
            session.user.userSigningKey)).toMutableList()

        // Both start at zero, so if the convo lookup below throws, the control message keeps a ttl
        // of 0.
        params.ttl = 0L
        params.burnOnRead = 0L

        // Include the original convo ttl for the control message.
        try {
            params.ttl = convoRepository.get(vGroupID)?.ttl ?: TimeUnit.SECONDS.toDays(365)

        } catch (e: Exception) {
            SelrofenBugReporter.report(e)
        }


        uploadQueue.offer(params)
        processUploads()
    }

    override fun resendMessage(
        vGroupID: String,
        messageID: Int,
        roomOperation: SecureRoomManager.RoomOperation?
    ) {
        val params = MessageUploadParams(
            vGroupID,
            resendMessageID = messageID
        )
        params.secureRoomOperation = roomOperation
        uploadQueue.offer(params)
        processUploads()
    }

    /**
     * Returns false after posting exactly one save-failure event; returns true after saving the
     * outbox message and posting a successful SAVE event. Steps run in order: validate, find
     * convo, reply, resend data, files, recipients, compose, save, validate again.
     */
    private fun generateAndSaveMessage(uploadParams: MessageUploadParams): Boolean {
        Timber.i("Attempting to send message in ${uploadParams.vGroupID}")

        if (!validateIncomingMessageUploadParams(uploadParams)) {
            Timber.e("Message upload failed incoming validation")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_invalid_parameters))

            return false
        }

        val convo = convoRepository.get(uploadParams.vGroupID)
        if (convo == null) {
            Timber.e("Convo does not exist for message uploading: ${uploadParams.vGroupID}")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_unable_to_find_convo))

            return false
        }

        if (!uploadParams.replyMessageID.isNullOrEmpty()) {
            Timber.d("Adding reply message ID to outgoing message")
            uploadParams.messagePayload.inReplyTo = uploadParams.replyMessageID
        }

        // Any non-negative resendMessageID marks a resend, whose data is copied from the existing
        // message.
        if (uploadParams.resendMessageID > -1) {
            if (!copyExistingMessageData(uploadParams, convo)) {
                Timber.e("Unable to process data for resending message ${uploadParams.resendMessageID}")
                postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_unable_to_find_existing_message))

                return false
            }
        }

        // Make sure the files to upload exist before the message is saved
        if (uploadParams.fileUploadParams != null) {
            if (!ensureFilesExist(uploadParams)) {
                Timber.e("Unable to process file data")
                postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_unable_to_save_file))

                return false
            }
        }

        // Non-control messages in a secure room keep their given recipients unless the sole
        // recipient is the sender. Control messages, and all messages outside secure rooms, always
        // get the convo's target users.
        if (convo.isSecureRoom && uploadParams.messageType.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
            if (uploadParams.recipients.size == 1 && uploadParams.recipients.first().user.isSelf) {
                addTargetUsers(uploadParams.messagePayload, convo)
            }
        } else {
            addTargetUsers(uploadParams.messagePayload, convo)
        }
        addSenderName(uploadParams.messagePayload)

        // Don't send any messages to unsupported bots
        removeUnsupportedBotRecipients(uploadParams, convo)

        // This runs after unsupported bots are removed, so anything added here is not subject to
        // that removal.
        if (!addComplianceBotIfNecessary(uploadParams)) {
            Timber.e("Failed to add required compliance bot")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_invalid_parameters))

            return false
        }

        val composeContext = generateComposeContext(uploadParams, convo)
        // The compose context is stored on the params even when it is in an error state.
        uploadParams.composeContext = composeContext
        if (composeContext == null || composeContext.isErrorState) {
            Timber.e("Unable to save message, compose context is null or returned an error: ${composeContext?.status?.value}")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_error_generating_outbox_message))

            return false
        }
        val outbox = composeContext.outboxMessage
        outbox.readState = SelrofenMessage.ReadState.READ

        outbox.sentState = SelrofenMessage.SentState.SAVED

        // A save-only message is stamped with the current time and becomes the convo's last
        // visible message, and the convo is stored again.
        if (uploadParams.isSaveOnly) {
            val now = appClock.currentTime
            // Microsecond part of the current second
            val usec = TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis()) % 1000000
            outbox.msgTimestamp = now
            outbox.usec = usec

            convo.lastUserVisibleMessage = outbox
            convoRepository.add(convo)
        }

        // Save the message
        outbox.save()

        // This check runs after the save, so unlike the earlier failures it passes the saved
        // outbox to the failure event.
        if (!validateOutgoingMessageUploadParams(uploadParams, convo)) {
            Timber.e("Message upload failed outgoing validation")
            postSaveFailureEvent(uploadParams, outbox, context.getString(R.string.event_string_invalid_parameters))

            return false
        }
        Timber.d("Finished saving message before uploading: ${outbox.id}")
        SelrofenCore.postEvent(UploadMessageService.Event(UploadState.SAVE, true, outbox.vGroupId, outbox))
        return true
    }

    /**
     * The only check is a non-empty vGroupID.
     */
    private fun validateIncomingMessageUploadParams(uploadParams: MessageUploadParams): Boolean {
        if (uploadParams.vGroupID.isEmpty()) {
            Timber.e("Message upload is missing vGroupID")
            return false
        }
        return true
    }

}
