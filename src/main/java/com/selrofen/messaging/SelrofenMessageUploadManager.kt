package com.selrofen.messaging

import android.content.Context
import com.google.protobuf.InvalidProtocolBufferException
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenServerConfiguration
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.messaging.pending.PendingAction.ActionType
import com.lanbetro.messaging.pending.PendingAction.ActionType.ADD_REACTION
import com.lanbetro.messaging.pending.PendingAction.ActionType.REMOVE_REACTION
import com.lanbetro.messaging.pending.PendingAction.ActionType.UNKNOWN
import com.lanbetro.messaging.pending.PendingActionUpdateEvent
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage
import com.selrofen.files.FileManager
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.proto.SwitchboardProto
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.toFile
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import com.google.protobuf.ByteString
import com.lanbetro.R
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import com.selrofen.util.isEmpty
import java.util.concurrent.TimeUnit
import com.lanbetro.selrofen.FileParams
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.bugreporter.Severity
import com.selrofen.files.FileDecryptionRequest
import com.selrofen.files.FileEncryptionRequest
import com.selrofen.proto.MessageProto.MessageBody.ContentCase
import com.selrofen.util.copy
import com.selrofen.util.getDecryptedFile
import com.selrofen.util.getDecryptedFileDirectory
import com.selrofen.util.getEncryptedFile
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenComposeCtx
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.networking.interceptors.UserSuspensionMonitor
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenKeyVerificationStatus
import com.lanbetro.selrofen.SelrofenMemberKeys
import com.lanbetro.selrofen.SelrofenUserValidator
import com.lanbetro.selrofen.SelrofenUserValidatorResult
import com.selrofen.proto.MessageProto.MessageBody.Control
import com.selrofen.proto.MessageProto.MessageBody.UploadError
import com.selrofen.util.logNetworkError
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_CALL
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_FILE
import com.lanbetro.selrofen.SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
import com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_TXT
import javax.net.ssl.SSLException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.Digest
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.SenderInfo
import com.selrofen.utils.HexUtils
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil
import com.selrofen.util.addOrRemove
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.SendMessageConfirmation

/**
 * serverConfig may be null. requiresComplianceBot returns false for a null config, and
 * validateOutgoingMessageUploadParams dereferences the config only after requiresComplianceBot has
 * returned true, so a null config simply means no compliance bot.
 */
class SelrofenMessageUploadManager(
    private val context: Context,
    private val appClock: SelrofenAppClock,
    private val networkClient: NetworkClient,
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository,
    private val fileManager: FileManager,
    private val secureRoomManager: SecureRoomManager,
    private val switchboard: SwitchboardConnection,
    private val session: Session,
    private val serverConfig: SelrofenServerConfiguration?
) : MessageUploadManager {
    /**
     * Selects uploadMessageSwitchboard over the HTTP uploadMessage inside
     * validateAndUploadMessage. It starts false and changes only when a Logon packet carries the
     * messageUpload feature flag, so a Logon without that flag keeps whatever route was chosen
     * before.
     */
    private var enableSwitchboardUploads = false
    /**
     * True while a worker thread is draining uploadQueue. It is read and written only inside the
     * synchronized processUploads and hasMoreUploads, which stops a second worker from starting
     * and keeps a newly offered message from being left in the queue with no worker.
     */
    private var queueStarted: Boolean = false
    /**
     * Producers offer to this queue from any thread without taking the lock. Only the single
     * worker thread polls, so a poll that follows a non-empty check made under the lock finds an
     * item.
     */
    private val uploadQueue = ConcurrentLinkedQueue<MessageUploadParams>()
    /**
     * Rx subscriptions from addPendingActionAsync, keyed by getPendingActionTag. A repeated add
     * for the same message, action and target disposes the earlier lookup, and removePendingAction
     * can cancel a lookup that is still in flight.
     */
    private val pendingActionDisposable = ConcurrentHashMap<String, Disposable>()
    /**
     * Start time in milliseconds of a resend whose message class is listed in
     * resendMessageDelayType, keyed by message ID. markMessageAsFailed uses it to hold back the
     * failure state until DELAY_FAIL_RESEND has passed since the start. markMessageAsSucceeded and
     * markMessageAsFailed both remove the entry.
     */
    private val resendMessageStartTime = ConcurrentHashMap<Int, Long>()
    /**
     * Message classes whose resends get the delayed failure notice. Resends of any other class,
     * such as control or call messages, are marked failed at once.
     */
    private val resendMessageDelayType = listOf(
        SelrofenMsgClass.SELROFEN_MSGCLASS_TXT,
        SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION,
        SelrofenMsgClass.SELROFEN_MSGCLASS_FILE
    )
    /**
     * Set when switchboard.sendPacket returns false. While it is set, the worker marks every later
     * queued message as failed without trying to send it. hasMoreUploads clears it once it finds
     * the queue empty.
     */
    private var sawNetworkError: Boolean = false

    init {
        Timber.d("Initializing SelrofenMessageUploadManager")
    }

    /**
     * Parse a piece of text for secure links
     * @param text The text to parse
     */
    private fun parseSecureLinks(text: String): ArrayList<String> {
        // Returns every match of the selected secure link pattern in the order it was found.
        // Duplicates are kept, and text with no match gives an empty list, which
        // sendLinkPreviewMessage treats as having no links.
        val links = ArrayList<String>()
        // SelrofenCore.enableEscapeLink chooses ESCAPE_SECURE_LINK_REGEX over SECURE_LINK_REGEX.
        // Both patterns are defined on MessageUploadManager.
        val matcher = when (SelrofenCore.enableEscapeLink) {
            true -> MessageUploadManager.ESCAPE_SECURE_LINK_REGEX.matcher(text)
            false -> MessageUploadManager.SECURE_LINK_REGEX.matcher(text)
        }
        //Iterate through all matches, adding links to the array
        while (matcher.find()) {
            // group() with no index returns the whole match, not a capture group.
            links.add(matcher.group())
        }

        //Return the array
        return links
    }

    /**
     * Returns whether the queue holds more uploads, and marks the worker finished when it is empty
     */
    @Synchronized
    private fun hasMoreUploads(): Boolean {
        // Runs under the same lock as processUploads. queueStarted is cleared in the same locked
        // step that sees the empty queue. A producer that offers afterwards therefore finds
        // queueStarted false and starts a new worker. A producer that took the lock first returns
        // early, and this check then finds its message.
        if (uploadQueue.isEmpty()) {
            //Reset error state
            sawNetworkError = false
            queueStarted = false
            return false
        }
        return true
    }

    /**
     * Asynchronously start the upload queue
     */
    @Synchronized
    private fun processUploads() {
        // A worker is started only while none is running; later offers are drained by the loop
        // that is already running.
        if (!queueStarted) {
            // Only one caller can reach this point until hasMoreUploads clears the flag again, so
            // at most one worker thread runs at a time.
            Timber.d("Starting upload pipeline")
            queueStarted = true

            // The worker is a plain thread, not an Rx scheduler. Every blocking call below holds
            // up the messages queued behind it: blockingGet, server validation, file and message
            // uploads, and the Thread.sleep in markMessageAsFailed. Messages are handled one at a
            // time in queue order.
            Thread {
                // hasMoreUploads ends the loop and clears the worker flag in a single locked step.
                while (hasMoreUploads()) // Upload is not complete
                {
                    //Get queued upload params
                    val uploadParams = uploadQueue.poll()!!

                    //Perform the save step before uploading
                    Timber.d("Saving message")
                    // An exception while saving counts as a failed save. The loop then moves on to
                    // the next message instead of ending the thread. generateAndSaveMessage posts
                    // its own failure events for the checks it makes.
                    val saveSuccess: Boolean = try {
                        generateAndSaveMessage(uploadParams)
                    }
                    catch (e: Exception) {
                        Timber.e("Error while saving message")
                        Timber.e(e)
                        false
                    }

                    // Record the start time of resent messages of a delayed message class
                    if(saveSuccess&&!uploadParams.isSaveOnly&&uploadParams.resendMessageID>0) {
                        // composeContext is non-null here because generateAndSaveMessage returns
                        // true only after it has stored a non-null context. The start time is
                        // recorded only for real resends (resendMessageID above 0) that are not
                        // save-only, and only for the text, location and file classes.
                        if(resendMessageDelayType.contains(uploadParams.composeContext!!.outboxMessage.msgClass)) {
                            resendMessageStartTime[uploadParams.resendMessageID] = System.currentTimeMillis()
                        }
                    }

                    // Upload message
                    val uploadSuccess: Boolean = when {
                        // The cases are tested in order. A failed save has already posted its own
                        // event, and a save-only message stops once it is stored. The two failure
                        // branches below mark the saved outbox as failed so that it does not stay
                        // in the SAVED state.
                        !saveSuccess -> {
                            Timber.d("Failed to save message")
                            false
                        }

                        uploadParams.isSaveOnly -> {
                            Timber.d("Message does not need sending")
                            false
                        }

                        // This is checked even when uploads go over HTTP, so a disconnected
                        // Switchboard fails every message the worker handles while it stays down.
                        !switchboard.isConnected() -> {
                            Timber.e("Unable to send message, Switchboard is not connected")
                            markMessageAsFailed(uploadParams.composeContext!!.outboxMessage)
                            false
                        }

                        // Only uploadMessageSwitchboard sets sawNetworkError. While it is set, the
                        // else branch below fails the remaining queued messages without contacting
                        // the server.
                        !sawNetworkError -> {
                            Timber.i("Uploading message")

                            // Exceptions from validation or upload are turned into false so the
                            // loop continues. This catch posts no event of its own.
                            val sendSuccess = try {
                                validateAndUploadMessage(uploadParams)
                            }
                            catch (e: Exception) {
                                Timber.e("Error while sending message")
                                Timber.e(e)
                                false
                            }
                            Timber.i("Successfully sent message: $sendSuccess")
                            sendSuccess
                        }

                        else -> {
                            Timber.e("Unable to send message, a network error previously occurred")
                            markMessageAsFailed(uploadParams.composeContext!!.outboxMessage)
                            false
                        }
                    }

                    //Update pending action for REACTION_MESSAGE and remove add/remove reaction
                    if (uploadParams.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE && !uploadSuccess) {
                        //Getting the reaction info to clear the pending action of the reacted-to message
                        val reactionMessagePayload = uploadParams.messagePayload.reactionMessage
                        // A reaction that was not sent, including one stopped by a failed save,
                        // must undo the pending ADD_REACTION or REMOVE_REACTION that
                        // sendReactionMessage added. Otherwise the reacted-to message keeps
                        // showing it as in progress. added picks which of the two actions to
                        // remove.
                        val action = if ( reactionMessagePayload.added ) ADD_REACTION else REMOVE_REACTION
                        // Blocking lookup on the worker thread. If the reacted-to message no
                        // longer exists, nothing is removed.
                        val reactedToMessage = messageRepository.getMessage(reactionMessagePayload.messageID).blockingGet().value

                        reactedToMessage?.let {
                            removePendingAction( it, action, reactionMessagePayload.identifier, false)
                        }
                    }
                }
            }.start()
        }
        else {
            Timber.d("Pipeline is already running")
        }
    }

    /**
     * Generate a unique identifier for a pending action
     * @param messageID the MessageID of the message the pending action is for
     * @param actionType the ActionType for this pending action
     * @param targetId the ID of the item that is linked to this action
     */
    private fun getPendingActionTag(messageID: String, actionType: ActionType, targetId: String) : String {
        // Example: message m1, ADD_REACTION and target t1 give "m1::ADD_REACTION::t1".
        // removePendingAction rebuilds the same tag to find the subscription, so both sides must
        // use this helper.
        return "$messageID::${actionType.name}::$targetId"
    }

    /**
     * Look up a SelrofenMessageInterface and add a PendingAction to it
     * @param messageID The MessageID of the message to lookup
     * @param actionType The ActionType for this pending action
     * @param targetId The ID of the item that is linked to this action
     */
    private fun addPendingActionAsync(messageID: String, actionType: ActionType, targetId: String) {
        // UNKNOWN is ignored here and again in addPendingAction, so no tag or subscription is
        // stored for it.
        if (actionType == UNKNOWN) return  //Don't add unknown actions
        val tag = getPendingActionTag(messageID, actionType, targetId)
        //First, lookup message
        val actionDisposable = messageRepository.getMessage(messageID)
            .subscribeOn(Schedulers.io()) //Handle asynchronously
            .subscribe(
                { optional ->
                    //Call to add when lookup succeeds
                    optional.value?.let { message ->
                        addPendingAction(message, actionType, targetId)
                    }
                },
                Timber::e
            )

        //Dispose of pending lookups if there are any
        pendingActionDisposable[tag]?.let {
            // A lookup for the same tag that has not finished yet is cancelled, so only the newest
            // request adds its action. The new subscription has already started by this point.
            // Disposing a lookup that has already completed has no effect.
            if (!it.isDisposed) it.dispose()
        }

        //Add to the cache
        pendingActionDisposable[tag] = actionDisposable
    }

    /**
     * Synchronously add a pending action to a SelrofenMessageInterface
     * @param message The SelrofenMessageInterface to add the action to
     * @param actionType The ActionType for this pending action
     * @param targetId The ID of the item that is linked to this action
     */
    private fun addPendingAction(message: SelrofenMessageInterface, actionType: ActionType, targetId: String) {
        // Does nothing for UNKNOWN. Otherwise it appends one action, saves the message and posts
        // an update event, running on the calling thread.
        if (actionType == UNKNOWN) return  //Don't add unknown actions

        Timber.d("Adding new pending action to ${message.srvMsgID} for targetId $targetId: ${actionType.name}")
        // The existing list is copied and the new action appended, so repeated adds of the same
        // type and target build up duplicates. removePendingAction later removes all of them
        // together.
        val pendingActions = ArrayList<PendingAction>()
        pendingActions.addAll(message.pendingActions)
        pendingActions.add(PendingAction(actionType, targetId))
        message.pendingActions = pendingActions
        message.save()

        // The fourth argument, true, marks the event as an addition. removePendingAction posts
        // false here together with the success flag.
        SelrofenCore.postEvent(PendingActionUpdateEvent(message.srvMsgID, actionType, targetId, true))
    }

    /**
     * Remove a pending action from a SelrofenMessageInterface
     * @param message The SelrofenMessageInterface to remove the action from
     * @param actionType The ActionType for this pending action
     * @param targetId The ID of the item that is linked to this action
     * @param sendSuccess Whether this an action complete because of a success or failure
     */
    private fun removePendingAction(message: SelrofenMessageInterface, actionType: ActionType, targetId: String, sendSuccess: Boolean) {
        //Cancel/Remove the disposable
        pendingActionDisposable[getPendingActionTag(message.srvMsgID, actionType, targetId)]?.let {
            // Cancels a lookup from addPendingActionAsync that may still be running, so it cannot
            // add the action back after this removal. The map entry is dropped whether or not the
            // lookup had finished.
            if(!it.isDisposed) {
                Timber.d("Disposing pending action for tag: ${getPendingActionTag(message.srvMsgID, actionType, targetId)}")
                it.dispose()
            }
            pendingActionDisposable.remove(getPendingActionTag(message.srvMsgID, actionType, targetId))
        }

        Timber.d("Removing pending action to ${message.srvMsgID} for targetId $targetId: ${actionType.name}, success: $sendSuccess")
        // filterNot removes every action with this type and target, so earlier duplicates are all
        // removed at once. If no action matches, the list is unchanged, but the message is still
        // saved and the event still posted.
        message.pendingActions =
            message.pendingActions.filterNot {
                it.type == actionType && it.targetId == targetId
            }
        message.save()


        SelrofenCore.postEvent(PendingActionUpdateEvent(message.srvMsgID, actionType, targetId, false, sendSuccess))
    }

    /**
     * A Switchboard Logon sets the upload route and reports the last client MSN the server
     * received. processUploadHandshake compares that number with the local counter.
     */
    override fun onReceiveLogonPacket(logon: SwitchboardProto.SwitchboardMessage.Logon) {
        // Check the feature flag
        if (logon.hasFeatureFlags() && logon.featureFlags.hasMessageUpload() ) {
            Timber.i("Enabling Switchboard message uploads: ${logon.featureFlags.messageUpload}")
            // The flag takes the value from the packet, so a Logon can also turn Switchboard
            // uploads off.
            enableSwitchboardUploads = logon.featureFlags.messageUpload
        }

        // Begin the upload handshake if necessary
        if (logon.hasLastReceivedClientMsn()) {
            // Runs only when the field is present. processUploadHandshake itself rejects a value
            // of 0 or less.
            processUploadHandshake(logon.lastReceivedClientMsn);
        }
    }

    @Throws(InvalidProtocolBufferException::class)
    override fun onReceiveSendConfirmationPacket(sendConfirmation: SwitchboardProto.SwitchboardMessage.SendMessageConfirmation)
    {
        // The success path can throw while parsing a sent message's stored payload to build a link
        // preview. The error path catches its own parse failures.
        processSendConfirmation(sendConfirmation);
    }

    /**
     * Builds the text payload with its mention list. In rooms, those mentions let
     * removeUnsupportedBotRecipients keep bots that were named, as long as the text is a bot
     * command.
     */
    override fun sendTextMessage(params: UploadMessageParams, message: String, userMentions: List<MessageBody.Text.MentionMsg>) {
        // Prepare message params
        val messageParams = MessageUploadParams(params)
        messageParams.messagePayload.setText(
            MessageBody.Text.newBuilder()
                .setText(message)
                .addAllMentionList( userMentions )
                .build()
        )
        messageParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_TXT

        // Add to upload queue
        uploadQueue.offer(messageParams)
        // The offer must come before this call, so that the worker it starts finds the message in
        // the queue.
        processUploads()
    }

    /**
     * The file payload is built from fileUploadParams here. Before saving, ensureFilesExist
     * rebuilds it once the decrypted and encrypted copies are in place, so guid, key and hash
     * match the files on disk.
     */
    override fun sendFileMessage( params: UploadMessageParams ) {
        // Prepare message params
        val messageParams = MessageUploadParams( params )
        messageParams.messagePayload.setFile(
            messageParams.fileUploadParams?.let {
                it.toFile( context )
            }
        )
        messageParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE

        // Add to upload queue
        uploadQueue.offer( messageParams )
        processUploads()
    }

    /**
     * No messageType is set here, so the type is whatever MessageUploadParams(params) already
     * carries. The control payload is stored exactly as given.
     */
    override fun sendControlMessage(params : UploadMessageParams, controlMessage: MessageBody.Control) {
        //Prepare message params
        val messageParams = MessageUploadParams(params)
        messageParams.messagePayload.setControl(controlMessage)

        // Add to upload queue
        uploadQueue.offer(messageParams)
        processUploads()
    }

    /**
     * shouldHideUploadMessage later hides call messages that carry a non-blank invite ID, a
     * summary or a sync call. A successful send hands the message to the call manager instead of
     * posting the usual UPLOAD event.
     */
    override fun sendCallMessage(params: UploadMessageParams, callMessage: MessageBody.CallMessage, convo: SelrofenConvoInterface) {
        val messageParams = MessageUploadParams(params)
        messageParams.messagePayload.setCallmessage( callMessage )
        messageParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE

        // Add to upload queue
        uploadQueue.offer( messageParams )
        processUploads()
    }

    /**
     * ttl and burnOnRead are set to 0 here. generateComposeContext adjusts TTLs only for text,
     * file, call and location types, so these zeros reach the compose context unchanged.
     */
    override fun sendVerificationMessage(params: UploadMessageParams, verificationMessage: VideoVerificationMessage) {
        // Prepare message params
        val messageParams = MessageUploadParams( params )
        messageParams.messagePayload.setKeyVerify(
            verificationMessage.toKeyVerify()
        )
        messageParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_KEYVERIFICATION
        messageParams.ttl = 0
        messageParams.burnOnRead = 0

        // Add to upload queue
        uploadQueue.offer( messageParams )
        processUploads()
    }


    /**
     * Holds the resend delay used by markMessageAsFailed.
     */
    companion object {
        /**
         * Milliseconds a failing resend stays shown as sending, counted from when the worker saved
         * it. Example: a resend that fails 300 ms after its start waits 700 ms before being marked
         * unsent. One that fails after 1200 ms is marked unsent with no wait.
         */
        private const val DELAY_FAIL_RESEND = 1 * 1000
    }

    /**
     * expiration is stored as shareExpiration exactly as given. Location is one of the four types
     * whose ttl and burnOnRead pass through CoreUtils.getAdjustedTTL in generateComposeContext.
     */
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

    /**
     * Parses secure links in the text and, when rich link data is found, queues an edit of
     * messageID that attaches previews. isContentEdited selects an EditContent carrying the whole
     * text, used after a user edit, over an Edit carrying only linkPreview. Any exception,
     * including one from link parsing, is logged at debug level and nothing is queued.
     */
    override fun sendLinkPreviewMessage(
        params: UploadMessageParams,
        messageID: String,
        text: MessageProto.MessageBody.Text,
        isContentEdited: Boolean
    ) {
        try {
            val messageText = text.text
            val urls = parseSecureLinks(messageText)

            // No links: just send the existing text without link previews if the content was edited
            if (urls.isEmpty()) {
                // An edited text that no longer contains links still gets an EditContent with its
                // links cleared, so previews from the old text disappear. An unedited text with no
                // links needs nothing.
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

            // Parsing runs on this method's thread, which is the worker thread when the call comes
            // from a successful upload. The last argument tells the parser whether the session
            // uses file API version 2 or higher.
            val richLinks = RichLinkParser()
            val linkData = richLinks.parseCoroutine(
                urls,
                fileManager, session.fileApiVersion >= 2
            )
            if (linkData.links.isNotEmpty()) {
                Timber.i("Sending rich links edit message with ${linkData.links.size} link previews")
                val linkMessageBuilders = arrayListOf<LinkProto.Link>()
                // For each link, Open Graph fields take priority: ogSiteName over siteName and
                // ogTitle over titleTag. Description, image and favicon come only from their own
                // fields, and null or empty values are left unset.
                linkData.links.forEach { item ->
                    val linkBuilder = LinkProto.Link.newBuilder()
                    if (!item.url.isNullOrEmpty()) {
                        linkBuilder.url = item.url
                    }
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
                    // The sender hash comes from the active session, and the timestamp from the
                    // core app clock rather than from this class's appClock field.
                    linkBuilder.originallySentByUser = SelrofenSession.getActiveSession()?.usernameHash
                    linkBuilder.originallySentTimestamp = SelrofenCore.coreContext.appClock.currentTime

                    linkMessageBuilders.add(linkBuilder.build())
                }
                val listFormattedLinksBuilder =
                    text.toBuilder()
                        .clearLinks()
                        .addAllLinks(linkMessageBuilders)
                // Image metadata is attached once for the whole text, with the key bytes copied
                // into a ByteString. The domain is set only when it is present.
                linkData.imageMeta?.let { imageMeta ->
                    val imageMetaBuilder = LinkProto.LinkImageMeta.newBuilder()
                        .setGuid(imageMeta.guid)
                        .setFileHash(imageMeta.fileHash)
                        .setKey(ByteString.copyFrom(imageMeta.key))
                    if (imageMeta.domain != null) {
                        imageMetaBuilder.domain = imageMeta.domain
                    }
                    listFormattedLinksBuilder.linkImageMeta = imageMetaBuilder.build()
                }
                // Edited content replaces the text through EditContent. Otherwise an Edit with
                // linkPreview is sent, and on success its full Text message replaces the original
                // message's text.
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
                // Links were found but none produced preview data. An edited text is sent with its
                // links cleared, as in the no-link case, and an unedited text queues nothing.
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

    /**
     * isContentEdited is set so that, once sent, the original gets its edit time stamped and
     * cached text cleared, the convo's last visible message is refreshed, and link previews are
     * parsed for the new text.
     */
    override fun sendEditTextMessage(
        params: UploadMessageParams,
        messageID: String,
        text: MessageProto.MessageBody.Text
    ) {
        val uploadParams = MessageUploadParams(params)
        uploadParams.messagePayload.editContent =
            MessageProto.MessageBody.EditContent.newBuilder()
                .setMessageID(messageID).setText(text).build()
        uploadParams.messagePayload.isContentEdited = true
        uploadParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE
        uploadQueue.offer(uploadParams)
        processUploads()
    }

    /**
     * Location edits use Edit.location, which changes the original only when it is a location
     * message. They never set isContentEdited.
     */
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

    /**
     * The pending action is requested before the reaction is queued, so the reacted-to message
     * shows it as in progress at once. The worker removes it with success false on failure, and a
     * successful send removes it with success true.
     */
    override fun sendReactionMessage(
        params: UploadMessageParams,
        messageID: String,
        identifier: String,
        add: Boolean
    ) {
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

    /**
     * Builds a destroy control message addressed only to the local user as MASTER, with a
     * DELETE_ROOM operation. postSendSuccessEvent or markMessageAsFailed later hands that
     * operation to SecureRoomManager.
     */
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
        params.recipients = listOf(SelrofenConvoUser(session.usernameHash,
            vGroupID, SelrofenConvoUser.Role.MASTER,
            session.user.userSigningKey)).toMutableList()

        // Zero ttl and burnOnRead are only starting values; the ttl is replaced with the convo's
        // ttl below.
        params.ttl = 0L
        params.burnOnRead = 0L

        // Include the original convo ttl for the control message.
        try {
            // If the lookup throws, the exception is reported and ttl stays 0.
            params.ttl = convoRepository.get(vGroupID)?.ttl ?: TimeUnit.SECONDS.toDays(365)

        } catch (e: Exception) {
            SelrofenBugReporter.report(e)
        }


        uploadQueue.offer(params)
        processUploads()
    }

    /**
     * Only the conversation and the old message ID are given. copyExistingMessageData fills in
     * type, TTLs, recipients and payload from the stored message, then deletes the old record so
     * the new outbox replaces it.
     */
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
     * Runs on the worker. It validates, copies resend data, prepares files, fills target users and
     * sender name, trims bot recipients, adds the compliance bot, builds the compose context and
     * saves the outbox. Each failing step posts a SAVE failure event and returns false. Only the
     * last check has a saved outbox to mark as unsent.
     */
    private fun generateAndSaveMessage(uploadParams: MessageUploadParams): Boolean {
        Timber.i("Attempting to send message in ${uploadParams.vGroupID}")

        if (!validateIncomingMessageUploadParams(uploadParams)) {
            Timber.e("Message upload failed incoming validation")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_invalid_parameters))

            return false
        }

        val convo = convoRepository.get(uploadParams.vGroupID)
        // Nothing can be composed without the convo, so this fails before any outbox exists.
        if (convo == null) {
            Timber.e("Convo does not exist for message uploading: ${uploadParams.vGroupID}")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_unable_to_find_convo))

            return false
        }

        if (!uploadParams.replyMessageID.isNullOrEmpty()) {
            Timber.d("Adding reply message ID to outgoing message")
            uploadParams.messagePayload.inReplyTo = uploadParams.replyMessageID
        }

        // Any value above -1 enters this branch, but copyExistingMessageData returns true for 0
        // without copying anything, so only IDs of 1 and above are real resends.
        if (uploadParams.resendMessageID > -1) {
            if (!copyExistingMessageData(uploadParams, convo)) {
                Timber.e("Unable to process data for resending message ${uploadParams.resendMessageID}")
                postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_unable_to_find_existing_message))

                return false
            }
        }

        // Make sure the files to upload exist before the message is saved
        if (uploadParams.fileUploadParams != null) {
            // For a resent file, copyExistingMessageData has just filled fileUploadParams, so this
            // step also re-encrypts the file under a new guid.
            if (!ensureFilesExist(uploadParams)) {
                Timber.e("Unable to process file data")
                postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_unable_to_save_file))

                return false
            }
        }

        // In a secure room, target users are added only when the single recipient is the local
        // user. Control messages in secure rooms, and every message outside secure rooms, get the
        // full target list.
        if (convo.isSecureRoom && uploadParams.messageType.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
            if (uploadParams.recipients.size == 1 && uploadParams.recipients.first().user.isSelf) {
                addTargetUsers(uploadParams.messagePayload, convo)
            }
        } else {
            addTargetUsers(uploadParams.messagePayload, convo)
        }
        // addSenderName leaves an existing sender name in place, so a resent payload keeps its
        // own.
        addSenderName(uploadParams.messagePayload)

        // Don't send any messages to unsupported bots
        removeUnsupportedBotRecipients(uploadParams, convo)

        // Runs after the bot trimming, so removeUnsupportedBotRecipients never sees the compliance
        // bot added here.
        if (!addComplianceBotIfNecessary(uploadParams)) {
            Timber.e("Failed to add required compliance bot")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_invalid_parameters))

            return false
        }

        // The context is stored on the params before the null check, so validateAndUploadMessage
        // and the worker loop can reach the outbox through uploadParams.composeContext.
        val composeContext = generateComposeContext(uploadParams, convo)
        uploadParams.composeContext = composeContext
        if (composeContext == null || composeContext.isErrorState) {
            Timber.e("Unable to save message, compose context is null or returned an error: ${composeContext?.status?.value}")
            postSaveFailureEvent(uploadParams, null, context.getString(R.string.event_string_error_generating_outbox_message))

            return false
        }
        val outbox = composeContext.outboxMessage
        // A new outbox starts as read and SAVED. validateAndUploadMessage moves it to SENDING, and
        // the success and failure paths move it to SENT or UNSENT.
        outbox.readState = SelrofenMessage.ReadState.READ

        outbox.sentState = SelrofenMessage.SentState.SAVED

        // Save-only messages are never uploaded, so they get their timestamp here and become the
        // convo's last visible message. Example: at 12_345 ms the microsecond value is 12_345_000,
        // and the remainder after dividing by one million gives a usec of 345_000.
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

        // Checked after the save so that a failure can pass the outbox to postSaveFailureEvent,
        // which marks it unsent instead of leaving a SAVED record.
        if (!validateOutgoingMessageUploadParams(uploadParams, convo)) {
            Timber.e("Message upload failed outgoing validation")
            postSaveFailureEvent(uploadParams, outbox, context.getString(R.string.event_string_invalid_parameters))

            return false
        }
        Timber.d("Finished saving message before uploading: ${outbox.id}")
        // Posting SAVE with the outbox lets the message list show it before the upload starts.
        SelrofenCore.postEvent(UploadMessageService.Event(UploadState.SAVE, true, outbox.vGroupId, outbox))
        return true
    }

    /**
     * Only the conversation ID is checked before any lookup. validateOutgoingMessageUploadParams
     * checks everything else once the payload is complete.
     */
    private fun validateIncomingMessageUploadParams(uploadParams: MessageUploadParams): Boolean {
        if (uploadParams.vGroupID.isEmpty()) {
            Timber.e("Message upload is missing vGroupID")
            return false
        }
        return true
    }

    /**
     * Checks run in order and the first failure returns false: conversation ID, message type,
     * recipients, ttl not negative, burnOnRead not below -1, sender name, an initialized payload
     * with content, then the compliance bot and recipient membership.
     */
    private fun validateOutgoingMessageUploadParams(params: MessageUploadParams, convo: SelrofenConvoInterface): Boolean {
        if (params.vGroupID.isEmpty()) {
            Timber.e("Message upload is missing vGroupID")
            return false
        }

        if (params.messageType === SelrofenMsgType.SELROFEN_MSGTYPE_UNSUPPORTED) {
            Timber.e("Message upload is missing messageType")
            return false
        }

        if (params.recipients.isEmpty()) {
            Timber.e("Message upload is missing recipients")
            return false
        }


        if (params.ttl < 0L) {
            Timber.e("Message upload is missing ttl value")
            return false
        }

        // -1 passes this check; only values below -1 fail.
        if (params.burnOnRead < -1L) {
            Timber.e("Message upload is missing burn on read value")
            return false
        }

        if (!params.messagePayload.hasSenderUserName()) {
            Timber.e("Message upload is missing sender user name")
            return false
        }

        if (!params.messagePayload.isInitialized || params.messagePayload.contentCase === ContentCase.CONTENT_NOT_SET) {
            Timber.e("Message upload is missing content")
            return false
        }

        // serverConfig is non-null whenever requiresComplianceBot returns true, because that
        // method returns false for a null config.
        val requiresComplianceBot = requiresComplianceBot(params.messageType)
        val complianceBotConvoUser =
            if (requiresComplianceBot) params.recipients.firstOrNull { it.serverIDHash == serverConfig!!.complianceBotServerIDHash } else null

        if (requiresComplianceBot && complianceBotConvoUser == null) {
            Timber.e("Compliance bot is missing from recipients")
            return false
        }

        /*
        Sanity check for extra recipients, but make an exception for room control messages since they are
        allowed to have recipients that are not in the convo already. For other messages, we expect the
        recipients to be users that are in the room.
         */
        val recipients = params.recipients.filter { complianceBotConvoUser == null || it.serverIDHash != complianceBotConvoUser.serverIDHash }
        // A recipient counts as extra when its serverIDHash matches no convo user. The compliance
        // bot is filtered out first, since it is not a convo member. Example: recipients A and B
        // with convo users A and C flag B as extra.
        val recipientHasExtraUser = recipients.any { recipient -> !(convo.getAllUsers().any { it.serverIDHash == recipient.serverIDHash }) }
        // Room create, member change, ROOMWTF and ROOMTITF messages may address users who are not
        // yet in the convo, so they are exempt from this rule.
        if (recipientHasExtraUser && params.messageType !in listOf(
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF,
            )
        ) {
            // Fail if there are extra recipients and not a room control message
            Timber.e(
                "Message ${params.messageType} had extra recipients in ${params.vGroupID}. " +
                    "Recipients: ${params.recipients.joinToString()}, " +
                    "ConvoUsers: ${convo.getAllUsers().joinToString { it.toString() }}",
            )
            return false
        }

        return true
    }

    /**
     * Fills the params of a resend from the stored outbox. It returns true without doing anything
     * for IDs of 0 or below. It fails for a missing message, an inbox message, or a payload that
     * cannot be parsed.
     */
    private fun copyExistingMessageData(params: MessageUploadParams, convo: SelrofenConvoInterface): Boolean {
        if (params.resendMessageID <= 0) {
            return true
        }

        val message = messageRepository.getMessage(params.resendMessageID).blockingGet().value
        if (message == null) {
            Timber.e("Unable to find existing message to resend")
            return false
        } else if (message.isInbox) {
            Timber.e("Unable to resend inbox message")
            return false
        }

        // For files, only FileParams are rebuilt from the stored metadata. ensureFilesExist later
        // rebuilds the file payload from them, so the stored payload is not parsed.
        if (message.msgClass === SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
            val file = message.getSecureFileTransferMessage()
            params.fileUploadParams = FileParams.Builder()
                .setGuid(file.fileMetadata.guid)
                .setFileName(file.fileMetadata.name)
                .setEncryptedFileHash(file.fileMetadata.fileHash)
                .setMimeType(file.fileMetadata.mimetype)
                .setDecryptionKey(file.fileMetadata.key.toByteArray())
                .setAudioDuration(file.audioMetadata?.duration ?: 0)
                .setIsScreenshot(file.imageMetadata != null && file.imageMetadata.hasScreenshotMeta())
                .setDomain(file.fileMetadata.domain)
                .build()
        }

        params.messageType = message.messageType
        params.ttl = message.plaintextTTL
        params.burnOnRead = message.burnOnReadTTL
        // Recipients become every convo user, not the recipients of the old message.
        params.recipients = convo.getAllUsers()

        if (message.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
            // Upload errors from the earlier attempt are cleared so the resent message does not
            // carry the old failure.
            params.messagePayload = try {
                MessageBody.parseFrom(message.messagePayload)
                    .toBuilder()
                    .clearUploadErrors()
            } catch (e: Exception) {
                Timber.e("Unable to parse existing message payload")
                Timber.e(e)
                return false
            }
        }

        // Pending actions move to the new outbox through generateComposeContext. The old record is
        // deleted before the replacement outbox is composed.
        params.pendingActionsPayload = message.pendingActions
        message.deleteMessageOnly()
        return true
    }

    /**
     * Makes sure both the decrypted and the encrypted copy exist, creating whichever is missing.
     * For resends it also re-encrypts under a new guid. The FileParams object is changed in place,
     * and the file payload is rebuilt from it at the end.
     */
    private fun ensureFilesExist(uploadParams: MessageUploadParams): Boolean {
        val fileParams = uploadParams.fileUploadParams
        if (fileParams == null) {
            // Nothing to do
            return true
        }

        var decryptedFile = context.getDecryptedFile(fileParams)
        var encryptedFile = context.getEncryptedFile(fileParams.guid)
        Timber.d("Processing file params for guid: ${fileParams.guid}. Decrypted exists: ${decryptedFile.exists()}, encrypted exists: ${encryptedFile.exists()}")

        // A missing plaintext copy is decrypted from the encrypted file with the stored key,
        // overwriting any file already at the target name.
        if (!decryptedFile.exists()) {
            Timber.d("Attempting to decrypt file ${fileParams.guid} to ${decryptedFile.absolutePath}")
            val decryptionRequest = FileDecryptionRequest(
                guid = fileParams.guid,
                decryptionKey = fileParams.decryptionKey,
                outputFolder = context.getDecryptedFileDirectory().absolutePath,
                outputFileName = decryptedFile.name,
                overwrite = true,
            )
            if (!fileManager.decryptFile(decryptionRequest).success) {
                Timber.e("Unable to decrypt file")
                return false
            }
        }

        // Encrypting yields a new guid, key and hash, and all three replace the old values so the
        // payload describes the encrypted file.
        if (!encryptedFile.exists()) {
            Timber.d("Attempting to encrypt file ${decryptedFile.absolutePath} to ${encryptedFile.absolutePath}")
            val encryptionRequest = FileEncryptionRequest(
                inputFile = decryptedFile.absolutePath,
                guid = fileParams.guid,
            )
            val encryptedFileResult = fileManager.encryptFile(encryptionRequest)
            if (!encryptedFileResult.success) {
                Timber.e("Unable to encrypt file")
                return false
            }

            encryptedFile = context.getEncryptedFile(encryptedFileResult.guid)
            Timber.d("Successfully encrypted file to ${encryptedFile.absolutePath}")
            fileParams.guid = encryptedFileResult.guid
            fileParams.decryptionKey = encryptedFileResult.decryptionKey
            fileParams.encryptedFileHash = encryptedFileResult.fileHash
        }

        // A resend gets a fresh encrypted copy under a new guid, so the new message does not reuse
        // the old guid and key. The decrypted file is then copied to the path for the new guid,
        // and the original is deleted.
        if (uploadParams.resendMessageID > -1) {
            /*
            This is a resend, so create a new encrypted file and copy the decrypted contents to a new file
             */
            Timber.d("Attempting to copy existing files")
            // The old encrypted copy is removed before re-encrypting from the plaintext.
            encryptedFile.delete()
            val encryptionRequest = FileEncryptionRequest(inputFile = decryptedFile.absolutePath)
            val encryptedFileResult = fileManager.encryptFile(encryptionRequest)
            if (!encryptedFileResult.success) {
                Timber.e("Unable to re-encrypt resent file")
                return false
            }

            fileParams.guid = encryptedFileResult.guid
            fileParams.decryptionKey = encryptedFileResult.decryptionKey
            fileParams.encryptedFileHash = encryptedFileResult.fileHash
            // The new decrypted path is derived from the new guid and the mime type.
            val newDecryptedFile = context.getDecryptedFile(
                encryptedFileResult.guid,
                fileParams.guid,
                fileParams.mimeType,
            )
            encryptedFile = context.getEncryptedFile(encryptedFileResult.guid)
            copy(existingFile = decryptedFile, newFile = newDecryptedFile, deleteOriginalFile = true)
            decryptedFile.delete()
            decryptedFile = newDecryptedFile
        }

        // The final check covers every branch above, including the case where both files already
        // existed.
        if (!decryptedFile.exists() || !encryptedFile.exists()) {
            Timber.e("Missing final files")
            return false
        }

        // setFile rebuilds the payload from the updated params, so the message's guid, key and
        // hash match the files on disk.
        uploadParams.messagePayload.setFile(fileParams.toFile(context))
        return true
    }

    /**
     * session.username is used only when the payload has no sender name yet.
     */
    private fun addSenderName(messageBody: MessageBody.Builder) {
        if (!messageBody.hasSenderUserName()) {
            messageBody.setSenderUserName(session.username)
        }
    }

    /**
     * Takes every convo user except the local one, matched by usernameHash. Both the plain alias
     * list and the v2 User list with id and alias are filled, and both are appended to any targets
     * already present.
     */
    private fun addTargetUsers(messageBody: MessageBody.Builder, convo: SelrofenConvoInterface) {
        val users = convo.getAllUsers()
            .filter { it.serverIDHash != session.usernameHash }
            .map {
                MessageBody.User.newBuilder()
                    .setUserid(it.serverIDHash)
                    .setUsername(it.user.userAlias)
                    .build()
            }

        messageBody.addAllTargetUsers(users.map { it.username })
        messageBody.addAllTargetUsersv2(users)
    }

    /**
     * Runs only outside private chats. A bot recipient is removed when the message is not a
     * supported bot message, or when it is a text message that does not mention the bot. Any
     * exception is reported, and the list keeps whatever trimming was done before it.
     */
    private fun removeUnsupportedBotRecipients(uploadParams: MessageUploadParams, convo: SelrofenConvoInterface) {
        try {
            val roomType = convo.roomType
            if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                // Private 1:1 conversations don't worry about bots
                return
            }

            val messageClass = uploadParams.messageType.msgClass
            val isBotMessage = isSupportedBotMessage(
                roomType = roomType,
                messageClass = messageClass,
                payload = uploadParams.messagePayload,
            )

            val recipientIterator = uploadParams.recipients.iterator()
            while (recipientIterator.hasNext()) {
                val recipient = recipientIterator.next()
                val user = recipient.user

                if (!user.isBot) {
                    continue
                }

                // In a group conversation every bot recipient is checked; in other room types only
                // bots with isMember are.
                val isGroupOrTwoPerson = roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION || recipient.isMember
                if (!isGroupOrTwoPerson) {
                    continue
                }

                if (!isBotMessage) {
                    /*
                    If not a supported bot message, then remove the bot user from the recipients list
                     */
                    Timber.d("Removing bot user %s from recipients list because %s message isn't supported", user.userAlias, uploadParams.messageType.name)
                    recipientIterator.remove()
                    continue
                }

                // The mention check applies only to text payloads, so a supported control message
                // keeps every bot recipient.
                if (uploadParams.messagePayload.hasText()) {
                    val mentionsText = uploadParams.messagePayload.text
                    val mentionFound = mentionsText.mentionListList.any { mentionedUser -> user.serverIdHash == mentionedUser.userid }
                    if (!mentionFound) {
                        Timber.d("Removing bot user %s from recipients list because it wasn't mentioned", user.userAlias)
                        recipientIterator.remove()
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
        }
    }

    /**
     * ROOMWTF and ROOMTITF never need the bot. Any other type needs it only in compliance mode
     * with a server config that enables it. The checks stop at the first false.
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
     * The bot's hash is read from the device config here, while
     * validateOutgoingMessageUploadParams looks for the server config's hash, so validation passes
     * only when both name the same user. No duplicate check is made, so a list that already holds
     * the bot gets it added again.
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
     * Private chats and control messages qualify. Text qualifies when its first space-separated
     * token matches BOT_COMMAND_REGEX; split returns at least one element, so tokens[0] exists
     * even for blank text. Every other class returns false.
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
            val tokens = payload.text.text.trim().split(" ")
            return MessageUploadManager.BOT_COMMAND_REGEX.matcher(tokens[0]).matches()
        }
        return false
    }

    /**
     * For text, file, call and location types, ttl and burnOnRead pass through
     * CoreUtils.getAdjustedTTL with the envelope and burn-on-read maxima. Other types use the
     * values as given. The payload is serialized here, so any later payload change must call
     * setPayload again, as the upload methods do.
     */
    private fun generateComposeContext(uploadParams: MessageUploadParams, convo: SelrofenConvoInterface): SelrofenComposeCtx {
        val ttl = if (listOf(
                        SelrofenMsgType.SELROFEN_MSGTYPE_TXT,
                        SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE).contains(uploadParams.messageType)) CoreUtils.getAdjustedTTL(uploadParams.ttl, SelrofenConfig.maxEnvelopeTTL) else uploadParams.ttl
        val bor = if (listOf(
                        SelrofenMsgType.SELROFEN_MSGTYPE_TXT,
                        SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE,
                        SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE).contains(uploadParams.messageType)) CoreUtils.getAdjustedTTL(uploadParams.burnOnRead, SelrofenConfig.maxBurnOnReadTTL) else uploadParams.burnOnRead
        // Throws unless convo is a non-null SelrofenConvo.
        val composeContext = SelrofenComposeCtx(uploadParams.messageType, (convo as SelrofenConvo?)!!, ttl)
        composeContext.setBOR(bor)
        composeContext.setPayload(uploadParams.messagePayload.build().toByteArray())
        // Room creation is the only type given continueOnFailure false. That stops
        // validateAndUploadMessage from uploading when any recipient fails validation.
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
     * outbox is null for failures before the save, and then only the event is posted. The event
     * carries the error text and the outbox when there is one.
     */
    private fun postSaveFailureEvent(uploadParams: MessageUploadParams, outbox: SelrofenOutbox?, errorMessage: String?) {
        Timber.e("Message failed to save. Error: %s", errorMessage)
        outbox?.setSentState(SelrofenMessage.SentState.UNSENT)
        outbox?.setReadState(SelrofenMessage.ReadState.READ)
        outbox?.save()
        SelrofenCore.postEvent(UploadMessageService.Event(UploadState.SAVE, false, errorMessage, outbox as SelrofenMessageInterface?))
    }

    /**
     * Hides only call messages. With start info, it hides when the invite message ID is non-blank;
     * without start info, it hides when there is a summary or a sync call. Every other message
     * stays visible.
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
     * Moves the outbox to SENDING, validates recipients against the server, writes per-user upload
     * errors into the payload, and then uploads through Switchboard or HTTP or posts a failure. If
     * there is no compose context, it returns false without posting an event.
     */
    private fun validateAndUploadMessage(uploadParams: MessageUploadParams): Boolean {
        uploadParams.composeContext?.let { composeContext ->
            val convo = composeContext.convo
            val outbox = composeContext.outboxMessage
            outbox.setSentState(SelrofenMessage.SentState.SENDING)

            val shouldHideMessage = shouldHideUploadMessage(uploadParams)
            if (shouldHideMessage) {
                Timber.d("Hiding outbox message<${outbox.id}> of type: ${uploadParams.messageType.name}")
            }
            outbox.setHidden(shouldHideMessage)
            outbox.save()
            // SAVE is posted again so the list picks up the SENDING state and the hidden flag
            // before the network calls.
            SelrofenCore.postEvent(UploadMessageService.Event(UploadState.SAVE, true, outbox.vGroupId, outbox))

            // When transitive trust applies, recipients without a transitive key are removed from
            // uploadParams.recipients before validation. They are listed later as
            // USER_VALIDATION_ERROR in the upload error.
            val requiresTransitiveTrustValidation = requiresTransitiveTrustValidation(convo, outbox)
            val unverifiedUsers = when {
                requiresTransitiveTrustValidation -> removeUnverifiedUsers(uploadParams.recipients)
                else -> emptyList()
            }
            val (returnCode, validatorResults) = validateUsers(uploadParams.recipients, requiresTransitiveTrustValidation)
            // A non-zero code is written into the outbox and compose payloads as an upload error
            // only when enableUploadErrors is on. The failure below happens either way.
            if (returnCode != 0 && SelrofenCore.enableUploadErrors) {
                try {
                    val errorCode = when (returnCode) {
                        SelrofenAPICode.USER_SUSPENDED ->
                            MessageProto.MessageBody.UploadError.ErrorCode.USER_SUSPENDED
                        SelrofenAPICode.DEVICE_SUSPENDED ->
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
            // Any API error or missing result list fails the send with no error text. The two
            // suspension codes also post a suspension event.
            if (returnCode != 0 || validatorResults == null) {
                Timber.e("Message failed to send. Missing user validation results")
                postSendFailureEvent(uploadParams, outbox, null)
                if (returnCode == SelrofenAPICode.DEVICE_SUSPENDED || returnCode == SelrofenAPICode.USER_SUSPENDED) {
                    Timber.i("User was suspended, posting event")
                    SelrofenCore.postEvent(UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.USER_SUSPENDED))
                }
                return false
            }

            // An edit must come from the sender of the original message
            if (outbox.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT) {
                // Compares the edit's sender with the original message's sender. A mismatch or a
                // parse failure deletes the edit outbox and reports it. If the original is not
                // found, the edit carries on.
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
            if (unverifiedUsers.isEmpty() && validatorResults.size == 1 && validatorResults[0].apiCode.value == SelrofenAPICode.SELF_NO_OTHER_APPS) {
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
            // Every result is processed even after a failure, so all failing users are collected.
            // failedValidationUsers receives only NO_VALID_DEVICES users; failedValidationErrors
            // receives codes for the other failures.
            validatorResults.forEach { validatorResult ->
                val result = processValidatedUser(composeContext, uploadParams, convo, validatorResult.user, validatorResult.apiCode, failedValidationUsers, failedValidationErrors)
                if (!result) {
                    Timber.e("Unable to validate user: ${validatorResult.user.serverIdHash}")
                    errorDuringValidation = true
                }
            }
            // True only for control messages that have at least one user with no valid devices.
            val hasUnverifiedUsers = failedValidationUsers.isNotEmpty() && outbox.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
            if (SelrofenCore.enableUploadErrors) {
                // Codes from failedValidationErrors, invalidated users and removed users are
                // gathered into a single UploadError. It is written only when at least one user
                // was added, and then carries USER_VALIDATION_ERROR and source device 1.
                val uploadError = MessageProto.MessageBody.UploadError.newBuilder()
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
                    uploadError.errorCode = MessageProto.MessageBody.UploadError.ErrorCode.USER_VALIDATION_ERROR
                    uploadError.sourceDevice = 1L
                    // The error is added to uploadParams.messagePayload and the bytes replace both
                    // the outbox payload and the compose context payload, so the encoded message
                    // carries the error.
                    val payload = uploadParams.messagePayload.addUploadErrors(uploadError.build()).build().toByteArray()
                    outbox.setMessagePayload(payload)
                    composeContext.setPayload(payload)
                }
            }
            // Uploads when nothing failed, or when the context continues on failure outside a
            // private chat. Example: a group message with one failing user is still uploaded,
            // while the same failure in a private chat, or during room creation, stops it.
            val shouldUpload = when {
                !errorDuringValidation && !hasUnverifiedUsers -> true
                composeContext.continueOnFailure && !convo.isPrivateChat -> true
                else -> false
            }
            if (shouldUpload) {
                return try {
                    // An exception from either route is reported and posts an unknown-error
                    // failure.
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
                // The failure text lists the failed users' names. deleteCharAt removes the last
                // comma, so names A and B give "A, B " with the trailing space kept. When only
                // error codes were recorded, a generic validation message is used.
                val sb = StringBuilder()
                if (failedValidationUsers.isNotEmpty()) {
                    failedValidationUsers.values.forEach {
                        Timber.e("Failed to validate ${it.serverIdHash}")
                        sb.append(it.primaryName)
                        sb.append(", ")
                    }
                    sb.deleteCharAt(sb.lastIndexOf(","))
                } else {
                    sb.append(context.getString(R.string.event_string_validation_error_occurred))
                }
                val errorString = sb.toString()
                // Passing the invalidated users posts one event that lists them, in place of the
                // generic failure event from markMessageAsFailed.
                postSendFailureEvent(uploadParams, UploadState.UPLOAD, outbox, failedValidationUsers.values.toList(), errorString)
                return false
            }
        }
        // Reached only when uploadParams has no compose context.
        return false
    }

    /**
     * Validates the recipients against the server.
     * Returns the API code and, on success, the per-user validation results.
     */
    private fun validateUsers(recipients: List<SelrofenConvoUser>, useTransitiveKeys: Boolean): Pair<Int?, List<SelrofenUserValidatorResult>?> {
        // The API requires the transitive key no matter what
        val users = recipients.map { selrofenConvoUser ->
            selrofenConvoUser.user as SelrofenUser
        }

        // The transitive key list is built only when asked for; otherwise an empty array is passed
        // to the validator.
        val keys = if (useTransitiveKeys) {
            recipients.map { selrofenConvoUser ->
                SelrofenMemberKeys(selrofenConvoUser.serverIDHash, selrofenConvoUser.transitiveKey)
            }
        } else {
            emptyList()
        }

        try {
            val now = System.currentTimeMillis()
            val validator = SelrofenUserValidator(users.toTypedArray(), keys.toTypedArray(), false, false, true)

            val response = validator.makeServerCall(now)
            val body = response.body()
            if (response.isSuccessful) {
                val processStart = System.currentTimeMillis()
                val serverResponseBody = body?.bytes()

                // Reads the API code from the body. A body shorter than two bytes is parsed as a
                // number. Any longer body counts as 0 and is then parsed as results. A missing or
                // empty body gives -1. Example: the one-byte body "5" gives 5, while a non-digit
                // byte throws, ends in the catch, and gives (-1, null).
                val apiCode: Int = if (serverResponseBody != null && serverResponseBody.isNotEmpty()) {
                    if (serverResponseBody.size < 2) {
                        Integer.parseInt(String(serverResponseBody, Charsets.UTF_8))
                    } else {
                        0
                    }
                } else {
                    -1
                }

                // Any non-zero code returns no results, which validateAndUploadMessage treats as a
                // failed send.
                if (apiCode != 0) { // getUserInfo returned an API error
                    Timber.e("Unable to validate users. Server returned an Selrofen Api code $apiCode")
                    return Pair(apiCode, null)
                }

                Timber.d("Benchmark getUserInfo.php Processing started: $processStart")
                val validatorResult = validator.processServerResponse(serverResponseBody)
                Timber.d("Benchmark getUserInfo.php Processing total time: ${System.currentTimeMillis() - processStart}")

                return Pair(apiCode, validatorResult.toList())
            } else {
                // An HTTP error response is closed, and it falls through, like any exception, to
                // the (-1, null) result at the end.
                Timber.e("Unable to validate users. Server returned an http code ${response.code()}")
                try {
                    response.close()
                } catch (ex: Exception) {
                    logNetworkError(ex)
                }
            }
        } catch (ex: Exception) {
            logNetworkError(ex)
        }

        // If we got to this point it means something went wrong
        return Pair(-1, null)
    }

    /**
     * Returns whether or not a given [convo] requires transitive trust validation.
     *
     * Note: Only non-private conversations are validated, except for key verification
     *       messages and ROOMWTF control messages. While the conversation is syncing,
     *       leave and delete room messages are not validated either.
     *
     * @param convo The conversation to check against.
     * @param outbox The message that we are sending.
     */
    private fun requiresTransitiveTrustValidation(convo: SelrofenConvoInterface, outbox: SelrofenOutbox): Boolean {
        // Worked cases: ROOMWTF in any convo needs no check. A private chat needs none, and
        // neither does a key validation message. A leave or delete room message in a syncing room
        // needs none. Every other message in a non-private convo is checked.
        if (outbox.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) {
            return false
        }
        val isApplicable =
            !convo.isPrivateChat && outbox.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION
        return if (isApplicable && convo.isSyncing) {
            when (outbox.messageType) {
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_DELETEROOM -> false
                else -> true
            }
        } else {
            isApplicable
        }
    }

    /**
     * Removes, in place, every recipient whose transitive key is null or empty and returns them,
     * so validateUsers never sees them.
     */
    private fun removeUnverifiedUsers(recipients: MutableList<SelrofenConvoUser>): List<SelrofenConvoUser> {
        val unverifiedUsers = ArrayList<SelrofenConvoUser>()
        val iter = recipients.iterator()
        while (iter.hasNext()) {
            val next = iter.next()
            if (next.transitiveKey == null || next.transitiveKey.isEmpty()) {
                Timber.e("Removing user with no transitive key: ${next.serverIDHash}")
                unverifiedUsers.add(next)
                iter.remove()
            }
        }
        return unverifiedUsers
    }

    /**
     * Returns true when the user may receive the message and false when validation failed for it.
     * The reason goes into userErrors or, for NO_VALID_DEVICES, the user goes into
     * invalidatedUsers. Checks run in order: key-failure reset, self shortcut, user not found,
     * federation timeout, recovery app filter, no valid devices, any other code.
     */
    private fun processValidatedUser(
        composeContext: SelrofenComposeCtx,
        uploadParams: MessageUploadParams,
        convo: SelrofenConvoInterface,
        user: SelrofenUserInterface,
        validationCode: SelrofenAPICode,
        invalidatedUsers: HashMap<String, SelrofenUserInterface>,
        userErrors: HashMap<String, UploadError.ErrorCode>,
    ): Boolean {
        try {
            Timber.i("Processing user validation result for ${user.serverIdHash} with apiCode ${validationCode.value}")

            // For key validation and room control messages, apps whose key
            // verification failed are reset to unverified.
            val outbox = composeContext.outboxMessage
            val messageType = outbox.messageType
            val msgClass = outbox.msgClass
            // For key validation, ROOMWTF and ROOMTITF messages, apps whose key verification
            // failed are reset to unverified, on both the app list and the validator app list.
            if ((msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION ||
                messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF ||
                messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF)
            ) {
                user.apps.forEach { app ->
                    if (app.keyVerificationStatusInt == SelrofenKeyVerificationStatus.KEY_VERIFICATION_FAILED.value) {
                        app.setToUnverified()
                    }
                }
                user.validatorApps.forEach { app ->
                    if (app.keyVerificationStatusInt == SelrofenKeyVerificationStatus.KEY_VERIFICATION_FAILED.value) {
                        app.setToUnverified()
                    }
                }
            }

            // The local user with no other apps counts as valid, and nothing is sent to it.
            if (validationCode.value == SelrofenAPICode.SELF_NO_OTHER_APPS && user.isSelf) {
                Timber.i("User has no other apps, faking sending")
                return true
            }

            // Record an error for the user when the server rejected them
            if (validationCode.value == SelrofenAPICode.USER_NOT_FOUND) {
                Timber.e("Unable to validate user, server returned a 2")

                // The first matching condition wins: inactive, then no devices, then suspended,
                // then non-federated. Otherwise a generic validation error is recorded.
                val errorUserStatus = if (!user.isActive) {
                    UploadError.ErrorCode.USER_NOT_ACTIVE
                } else if (!user.hasDevices()) {
                    UploadError.ErrorCode.USER_NO_ACTIVE_DEVICES
                } else if (user.isSuspended) {
                    UploadError.ErrorCode.USER_SUSPENDED
                } else if (user.isNonFederated) {
                    UploadError.ErrorCode.NETWORK_FEDERATION_FAILED
                } else {
                    UploadError.ErrorCode.USER_VALIDATION_ERROR
                }
                Timber.d("User error mapped to ${errorUserStatus.name}")
                userErrors[user.serverIdHash] = errorUserStatus
                return false
            }

            if (validationCode.value == SelrofenAPICode.FEDERATION_USER_TIMEOUT) {
                Timber.e("Unable to validate user, server returned a 66")
                userErrors[user.serverIdHash] = UploadError.ErrorCode.NETWORK_FEDERATION_FAILED
                return false
            }

            // When a recovery response targets a specific app, only that validator app is kept.
            val recoveryAppIDHash = uploadParams.recoveryResponseAppIDHash
            // Every validator app other than the recovery target is removed from the user. If none
            // is left, the user fails with USER_NO_ACTIVE_DEVICES.
            if (!recoveryAppIDHash.isNullOrEmpty()) {

                // Remove all validator apps except for the one we want to send to
                user.validatorApps.forEach { validatorApp ->
                    if (validatorApp.serverAppID != recoveryAppIDHash) {
                        Timber.d("Removing app %s from recipient %s", validatorApp.serverAppID, user.primaryName)
                        user.removeValidatorApp(validatorApp)
                    } else {
                        Timber.d("Sending to app %s for recipient %s", validatorApp.serverAppID, user.primaryName)
                    }
                }
                if (user.validatorApps.isEmpty()) {
                    Timber.e("Unable to validate user, user has no valid device")
                    userErrors[user.serverIdHash] = UploadError.ErrorCode.USER_NO_ACTIVE_DEVICES
                    return false
                }
            }

            // Invalidate the user on a -34 result, unless this is a key validation message
            if (validationCode.value == SelrofenAPICode.NO_VALID_DEVICES && msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION) {
                // The local user is never invalidated
                if (!user.isSelf) {
                    Timber.e("Processing -34 error for user %s", user.serverIdHash)
                    invalidatedUsers[user.serverIdHash] = user

                    // For control messages outside private chats, the user's pubkey is cleared
                    // from the update's active member list. The new bytes go to both the outbox
                    // and the compose context. Parse errors are only logged.
                    if (!convo.isPrivateChat &&
                        msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
                    ) {
                        try {
                            Timber.i("Checking for invalid transitive keys for user %s in outgoing control message", user.serverIdHash)

                            val messageBody = MessageBody.parseFrom(outbox.messagePayload)
                            val messageBuilder = messageBody.toBuilder()

                            if (messageBody.hasControl()) {
                                val controlMessage = messageBody.control
                                val controlBuilder = controlMessage.toBuilder()

                                if (controlMessage.hasUpdate()) {
                                    val updateMessage = controlMessage.update
                                    val updateBuilder = updateMessage.toBuilder()

                                    val updatedMembers = ArrayList<Control.RoomMember>()
                                    updateMessage.activeMembersList.forEach { member ->
                                        if (member.idhash == user.serverIdHash) {
                                            Timber.i("Removing invalid transitive key for user %s in outgoing control message", user.serverIdHash)

                                            val updatedMember = member.toBuilder().clearPubkey().build()
                                            updatedMembers.add(updatedMember)
                                        } else {
                                            updatedMembers.add(member)
                                        }
                                    }

                                    updateBuilder.clearActiveMembers()
                                    updateBuilder.addAllActiveMembers(updatedMembers)

                                    controlBuilder.clearUpdate()
                                    controlBuilder.setUpdate(updateBuilder)

                                    messageBuilder.clearControl()
                                    messageBuilder.setControl(controlBuilder)

                                    val messageBytes = messageBuilder.build().toByteArray()

                                    outbox.messagePayload = messageBytes
                                    outbox.save()

                                    // Keep the compose context payload in sync with the outbox
                                    composeContext.setPayload(messageBytes)
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }

                    // Asks the user status manager of the active session to refresh this user;
                    // there must be an active session here.
                    val session = SelrofenSession.getActiveSession()!!
                    session.userStatusManager.refreshUsers(listOf(user), false, true) { }
                }
                // The local user is not added to invalidatedUsers, but still returns false here.
                return false
            }

            // A non-zero code for the local user is let through, so the local user passes this
            // check whatever its code is.
            if (validationCode.value != 0 && !user.isSelf) {
                Timber.e("Unable to validate user, got an unknown error: ${validationCode.value}")
                userErrors[user.serverIdHash] = UploadError.ErrorCode.USER_VALIDATION_ERROR
                return false
            }
        } catch (ex: Exception) {
            // An exception counts as a failed user with no error code recorded.
            Timber.e(ex)
            return false
        }

        return true
    }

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
        // HTTP route. It sets signing keys for rooms and groups, composes a receipt, uploads any
        // file, posts the receipt to postMessage.php and, on success, updates the convo and posts
        // success at once. No later confirmation arrives on this route.
        val messageType = outboxMessage.messageType

        //
        // Setup Signing Keys
        //
        if ((convo.isSecureRoom || convo.isGroupConversation)
            && messageType != SELROFEN_MSGTYPE_CTRL_ROOMWTF
        ) {
            // Each recipient's key is the convo user's transitive key when the user is in the
            // convo, and otherwise the recipient's own signing key. ROOMWTF messages skip this
            // step.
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
            composeContext.setSigningKeys(memberKeysList)
        }
        // </editor-fold>

        // <editor-fold desc="Compose Message">
        // Run our compose message code and then send the message
        val composeStartTime = appClock.getCurrentTime()
        // The receipt is built from the app clock time and the validation results. The recipients'
        // app key info is cleared straight after, since it is no longer needed.
        var composeReceipt = composeContext.getComposeReceipt(
            composeStartTime,
            validationResults.toTypedArray()
        )

        // Don't hold on to unnecessary key info
        composeContext.recipients.forEach { it.clearAppKeyInfo() }

        val benchmarkMessageEnd = System.currentTimeMillis()
        Timber.d("Benchmark Encode Message total time: " + (benchmarkMessageEnd - encodeMessageStartTime))

        //
        // Post Send Call Handling
        //

        // 1. bad COMPOSE status/keys are possible (though unexpected)
        // 2. SelrofenComposeReceipt could come back nil BUT it could ALSO be a WTF or TITF situation.
        val useComposeReceipt = (composeReceipt != null &&
                (!composeContext.isErrorState || composeContext.status.value == 0))
        // A receipt is used when it exists and the context is either not in an error state or has
        // status 0. Without one, a ROOMWTF with recipients or any ROOMTITF is saved and handed to
        // UploadMessageService.resendMessage with its room operation. An empty recipient list
        // counts as sent, and anything else fails.
        if (useComposeReceipt) {
            // Now upload a message
            // Perform network operation only when we have a piece of cached message

            // For File type we also need to upload the file
            if (outboxMessage.msgClass == SELROFEN_MSGCLASS_FILE) {
                // Upload the File first before uploading the message
                // We throw an error if we couldn't upload the file
                val canUploadFile: Boolean = if (session.fileApiVersion >= 2) {
                    // With file API version 2 or higher, the file goes through the proxy, and its
                    // new guid and domain are written into the payload. The receipt is composed
                    // again so the uploaded message carries them. Older APIs upload by guid and
                    // only report whether it worked.
                    val response = fileManager.uploadFileWithProxy(uploadParams.fileUploadParams!!.guid)
                    if (response == null || response.guid.isEmpty()) {
                        postSendFailureEvent(
                            uploadParams, outboxMessage,
                            context.getString(R.string.event_string_unable_to_upload_file)
                        )
                        return false
                    }
                    uploadParams.fileUploadParams!!.guid = response.guid
                    uploadParams.messagePayload.fileBuilder.fileMetadataBuilder.guid = response.guid
                    uploadParams.messagePayload.fileBuilder.fileMetadataBuilder.domain = response.domain
                    val payload = uploadParams.messagePayload.build().toByteArray()
                    outboxMessage.messagePayload = payload
                    composeContext.setPayload(payload)
                    // Compose again so the receipt carries the updated payload
                    composeReceipt = composeContext.getComposeReceipt(appClock.getCurrentTime(), validationResults.toTypedArray())
                    true
                } else {
                    fileManager.uploadFile(uploadParams.fileUploadParams!!.guid)
                }

                if (!canUploadFile) {
                    postSendFailureEvent(
                        uploadParams, outboxMessage,
                        context.getString(R.string.event_string_unable_to_upload_file)
                    )
                    return false
                }
            }
            outboxMessage.cachedKey = composeReceipt.msgKeyCache

            try {
                val activeSession = SelrofenSession.getActiveSession()!!
                // Posts the receipt's JSON and blob with the active session's app ID. A missing
                // session throws, and the catch below turns that into a failure with the
                // unknown-error text.
                val response = networkClient.performRequest(
                    "postMessage.php",
                    activeSession.appID,
                    composeReceipt.jsonForUpload,
                    composeReceipt.msgBlobForUpload
                )

                if (response.isSuccessful) {
                    val data = response.body()?.bytes()

                    // Call SelrofenSDK to process this result
                    val status = composeContext.processPostMessageResult(data)

                    // processPostMessageResult decides success from the response bytes. An error
                    // status fails the message with the status text.
                    if (!status.isError()) {
                        // Update Conversation Info and notify listeners
                        if (outboxMessage.msgClass != SELROFEN_MSGCLASS_CONTROL &&
                            outboxMessage.msgClass != SELROFEN_MSGCLASS_EDIT &&
                            outboxMessage.msgClass != SELROFEN_MSGCLASS_REACTION
                        ) {
                            // Only user-visible classes update the convo's timestamps and last
                            // visible message; control, edit and reaction messages leave them as
                            // they are. A call message then refreshes the last visible message
                            // from the stored list.
                            convo.lastUpdateTimestamp = outboxMessage.msgTimestamp
                            convo.lastUserVisibleMessage = outboxMessage
                            convo.lastOutgoingMessageTimestamp = outboxMessage.msgTimestamp
                            if (outboxMessage.msgClass == SELROFEN_MSGCLASS_CALL) {
                                convo.refreshLastUserVisibleMessage()
                            }
                            convoRepository.add(convo)
                        }
                        // In a private chat with more than one recipient, the other user's
                        // last-messaged time is updated.
                        if (convo.isPrivateChat && composeContext.recipients.size > 1) {// track when this user was last messaged
                            convo.oneToOneUser.user.setLastMessaged()
                        }

                        // Report success unless it is a RoomTITF or RoomWTF message
                        if (outboxMessage.messageType !== SELROFEN_MSGTYPE_CTRL_ROOMWTF
                            && outboxMessage.messageType !== SELROFEN_MSGTYPE_CTRL_ROOMTITF
                        ) {
                            // Link previews follow only after success, for text messages and for
                            // content edits that carry text. Each preview is queued as a new
                            // upload through sendLinkPreviewMessage.
                            postSendSuccessEvent(uploadParams, outboxMessage, convo)

                            // Send a link preview for a successfully sent message.
                            if (SelrofenCore.isSendLinkPreviewsEnabled() && SelrofenConfig.areLinkPreviewsEnabled()) {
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
                                            sendLinkPreviewMessage(
                                                uploadParams.copy(messagePayload = MessageBody.newBuilder()).toLegacyParams(),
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
                            // ROOMWTF and ROOMTITF outboxes are deleted after a successful post,
                            // and the method returns false for them.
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
                    Timber.e("Message failed to send. Network error while sending message. HTTP code: %d", response.code())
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

                // SSL, unknown-host and timeout errors post a failure with no text. Any other
                // exception posts the unknown-error text. Both mark the message as failed.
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

            // Every path through the post that did not return true ends here as a failure.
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
            return true
        } else {
            // bad COMPOSE status/keys are possible (though unexpected)
            Timber.e(
                "Message failed to send. Compose receipt is missing or context is in an error state. Error: %d",
                composeContext.status.value
            )

            postSendFailureEvent(
                uploadParams, UploadState.UPLOAD, outboxMessage,
                context.getString(R.string.event_string_an_unknown_error_occurred)
            )
        }
        return false
    }

    /**
     * Switchboard route. It uses the same signing-key and file steps as uploadMessage, but the
     * message goes out as a SendMessage packet numbered with the account's next upload MSN. A true
     * return only means the connection accepted the packet; processSendConfirmation later marks
     * the message sent or failed.
     */
    private fun uploadMessageSwitchboard(
        selrofenContext: SelrofenComposeCtx,
        uploadParams: MessageUploadParams,
        convo: SelrofenConvoInterface,
        newMessage: SelrofenOutbox,
        validations: List<SelrofenUserValidatorResult>,
        startTime: Long
    ): Boolean {

        val messageType = newMessage.messageType

        // For rooms and groups, use the recipient's transitive key if they are in the convo, otherwise their signing key
        if ((convo.isSecureRoom || convo.isGroupConversation) && messageType != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) {
            // Same key choice as in uploadMessage: the convo user's transitive key when present,
            // otherwise the recipient's signing key.
            val signingKeys : MutableList<SelrofenMemberKeys> = ArrayList()
            for(recipient in selrofenContext.recipients) {
                val convoUser: SelrofenConvoUser? = convo.getUser(recipient.serverIdHash)
                if (convoUser != null) {
                    signingKeys.add(SelrofenMemberKeys(recipient.serverIdHash, convoUser.transitiveKey))
                } else {
                    signingKeys.add(SelrofenMemberKeys(recipient.serverIdHash, recipient.userSigningKey))
                }
            }

            selrofenContext.setSigningKeys(ArrayList(signingKeys))
        }

        // getComposeReceiptNew takes only the validation results, with no timestamp argument.
        var compose = selrofenContext.getComposeReceiptNew(*validations.toTypedArray())

        // Free the key info stored in the recipients
        for(user in selrofenContext.recipients){
            user.clearAppKeyInfo()
        }

        Timber.d("Benchmark Encode Message total time: " + (System.currentTimeMillis() - startTime))

        // Send only if there is a compose receipt and the context is not in an error state
        if (compose != null && !(selrofenContext.isErrorState && selrofenContext.status.value != 0)) {
            // This condition matches the one in uploadMessage: a receipt exists and the context
            // has either no error state or status 0. packetKey is cached on the outbox as its key.
            newMessage.cachedKey = compose.packetKey
            // For file uploads, upload the file first, then send the Switchboard message
            if (newMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {

                // As in uploadMessage, the proxy upload writes guid and domain into the payload,
                // and the receipt is composed again so the packet carries them.
                if (session.fileApiVersion >= 2){
                    val response = fileManager.uploadFileWithProxy(uploadParams.fileUploadParams!!.guid)
                    if (response == null || response.guid.isEmpty()) {
                        postSendFailureEvent(uploadParams, newMessage, context.getString(R.string.event_string_unable_to_upload_file))
                        return false
                    }
                    uploadParams.fileUploadParams!!.guid = response.guid
                    uploadParams.messagePayload.fileBuilder.fileMetadataBuilder.setGuid(response.guid)
                    uploadParams.messagePayload.fileBuilder.fileMetadataBuilder.setDomain(response.domain)

                    val protoBytes = uploadParams.messagePayload.build().toByteArray()
                    newMessage.setMessagePayload(protoBytes)
                    selrofenContext.setPayload(protoBytes)
                    compose = selrofenContext.getComposeReceiptNew(*validations.toTypedArray())
                } else {
                    if (!fileManager.uploadFile(uploadParams.fileUploadParams!!.guid)) {
                        postSendFailureEvent(uploadParams, newMessage, context.getString(R.string.event_string_unable_to_upload_file))
                        return false
                    }
                }
            }

            // Catch an exception if we fail to send the Switchboard message
            try {
                // This shadows the session field and reads the active SelrofenSession. If there is
                // none, the null check throws inside the try and the message fails with the
                // unknown-error event.
                val session = SelrofenSession.getActiveSession()!!
                // From this point on, we have to succeed or fail based on our Switchboard connection
                val senderInfo = SenderInfo.newBuilder()
                    .setUsernameHash(session.usernameHash)
                    .setAppId(session.appID)
                    .setDeviceId(session.deviceID)
                    .setCorrelationId(session.sessionID.toString())
                    .build()

                // The packet carries the per-recipient outboxes and recipients from the receipt,
                // the outbox's TTL and type value, the client MSN, the encrypted packet, and the
                // packet's SHA-256 digest as hex.
                val outbox = SwitchboardMessage.SendMessage.newBuilder()
                    .setSender(senderInfo)
                    .addAllOutbox(compose.outboxes)
                    .addAllRecipients(compose.recipients)
                    .setVgroupId(newMessage.vGroupId)
                    .setTtl(newMessage.plaintextTTL)
                    .setMessageType(newMessage.messageType.value)
                    .setClientMsn(session.account.nextUploadMSN)
                    .setEncryptedMessage(ByteString.copyFrom(compose.packet))
                    .setMessageHash(HexUtils.toHexString(CryptoEngine.digest(compose.packet, null, Digest.sha256())))
                    .build()
                val packetBuilder = SwitchboardMessage.newBuilder().setSendMessage(outbox)

                // Send the Switchboard message
                if (switchboard.sendPacket(packetBuilder.build(), false)) {
                    // Set the MSN on the message
                    newMessage.setUploadMSN(session.account.nextUploadMSN)
                    newMessage.save()
                    // The message was sent successfully, so save the account with the next MSN
                    val account = session.account
                    // The MSN is first stored on the message, then persisted as used on the
                    // account, so the next packet gets the following number and
                    // processSendConfirmation can find this message by its MSN. If sendPacket
                    // returns false, nothing is persisted and the next attempt uses the same MSN.
                    account.persistNextUploadMSN()

                    // Control, edit and reaction messages are silent and don't update the last user-visible message or timestamps
                    if (newMessage.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL && newMessage.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT && newMessage.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
                        convo.setLastUpdateTimestamp(newMessage.msgTimestamp)
                        convo.setLastUserVisibleMessage(newMessage)
                        convo.setLastOutgoingMessageTimestamp(newMessage.msgTimestamp)
                        if (newMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) { // restore the users actual last message
                            convo.refreshLastUserVisibleMessage()
                        }

                        // Save the conversation
                        convoRepository.add(convo)
                    }

                    // The same last-messaged update as in uploadMessage; here oneToOneUser must be
                    // non-null.
                    if (convo.isPrivateChat && selrofenContext.recipients.size > 1) {
                        val user = convo.oneToOneUser!!.user
                        user.setLastMessaged()
                    }

                    // Success!
                    return true
                } else {
                    // A refused packet posts a network failure and sets sawNetworkError, so the
                    // worker fails the rest of the current queue without sending.
                    postSendFailureEvent(uploadParams, newMessage, context.getString(R.string.api_error_network))
                    sawNetworkError = true
                    return false
                }
            } catch (ex: Exception) {
                logNetworkError(ex)
                // SSL, unknown-host and timeout errors post a failure with no text; other
                // exceptions post the unknown-error text.
                if (ex is SSLException || ex is UnknownHostException || ex is SocketTimeoutException) {
                    postSendFailureEvent(uploadParams, newMessage, null)
                    return false
                }
                postSendFailureEvent(uploadParams, newMessage, context.getString(R.string.event_string_unknown_error_sending_message))
                return false
            }
        } else if ((selrofenContext.recipients.isNotEmpty() && messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) || messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF) {
            // Without a usable receipt, a ROOMWTF with recipients or any ROOMTITF is saved and
            // handed to UploadMessageService.resendMessage with its room operation. The method
            // returns false because nothing was sent yet.
            Timber.d("Resending WTF/TITF message for convo " + newMessage.vGroupId)
            newMessage.save()
            UploadMessageService.resendMessage(context, newMessage.vGroupId, newMessage.id, uploadParams.secureRoomOperation)
            return false
        } else if (selrofenContext.recipients.isEmpty()) {
            // Nobody to send to, so report success
            postSendSuccessEvent(uploadParams, newMessage, convo)
            return true
        } else {
            // return an err if we don't have a composeReceipt or the context is in an error state
            Timber.e("Message failed to send. Compose receipt is missing or context is in an error state. Error: %d", selrofenContext.status.value)
            postSendFailureEvent(uploadParams, UploadState.UPLOAD, newMessage, context.getString(R.string.event_string_an_unknown_error_occurred))
            return false
        }
    }

    /**
     * Immediate success handling for the HTTP route, the self-only shortcut and empty recipient
     * lists. It marks the outbox read and SENT, then applies class-specific effects. Edit and call
     * classes return early, so only the other classes reach the notification reply and the final
     * UPLOAD success event.
     */
    private fun postSendSuccessEvent(params: MessageUploadParams, message: SelrofenOutbox, convo: SelrofenConvoInterface) {
        message.readState = SelrofenMessage.ReadState.READ
        message.sentState = SelrofenMessage.SentState.SENT
        message.save()

        when (message.msgClass) {
            SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT -> {
                Timber.i("Updating old message with edited payload")
                // The original's ID is taken from Edit or EditContent, whichever the payload
                // holds.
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

                val originalMessage = when {
                    editMessage != null -> messageRepository.getMessage(editMessage.messageID).blockingGet().value
                    editContentMessage != null -> messageRepository.getMessage(editContentMessage.messageID).blockingGet().value
                    else -> null
                }

                if (originalMessage == null) {
                    Timber.e("Old message does not exist!")
                } else {
                    Timber.d("Updating existing message")

                    // isContentEdited marks a user's text edit. Only then is the edit timestamp
                    // stamped, the cached text cleared and the convo's last visible message
                    // refreshed. A link preview Edit only swaps the text.
                    val isLastMessage = newPayload.isContentEdited
                    val oldPayload = ControlMessageUtil.parseMessageBody(originalMessage.messagePayload)
                    val oldPayloadBuilder = oldPayload.toBuilder()

                    when (originalMessage.msgClass) {
                        SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> {
                            // the new message contains the updated text, copy it into the original message
                            if (editMessage != null) {
                                // An Edit's linkPreview is a full Text message built from the
                                // original text plus its links, so it replaces the whole text
                                // field.
                                oldPayloadBuilder.text = editMessage.linkPreview
                            } else {
                                oldPayloadBuilder.text = editContentMessage!!.text
                            }

                            if (isLastMessage) {
                                oldPayloadBuilder.isContentEdited = true
                                oldPayloadBuilder.editTimestamp = message.msgTimestamp

                                originalMessage.clearCachedText()
                                originalMessage.lastEditTimestamp = message.msgTimestamp
                            }
                        }
                        // A location original changes only for an Edit; an EditContent leaves it
                        // as it was, though the payload is still saved.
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
                // The edit outbox is deleted whether or not the original was found, and a DELETE
                // event removes it from the list.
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

                    // addOrRemove receives the reaction identifier, the sender's hash and whether
                    // this was an add. It counts as an add only when the field is present and
                    // true.
                    val newReactions = originalMessageBuilder.reactionsList.addOrRemove(
                        updatedMessage.reactionMessage.identifier,
                        message.sender.serverIdHash,
                        updatedMessage.reactionMessage.hasAdded() && updatedMessage.reactionMessage.added
                    )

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
                // Copies the room operation from the params, marks it successful with this
                // message, and hands it to SecureRoomManager.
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

                // The flags are tested in the order postponed, verified, failed, reset, and the
                // first true one sets the status. Example: accept false and reply true with a key
                // gives reset and UNVERIFIED. accept true with a verified key gives VERIFIED and
                // re-adds the user to rooms.
                val reset = !keyVerify.accept && keyVerify.reply && keyVerify.hasKey()

                // A postponedIDHash that is present but empty does not count as postponed.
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

                // The user is saved even when no flag matched, which leaves its status unchanged.
                user.save()

                convo.refreshLastUserVisibleMessage()

                SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_CALL -> {
                // The call is handed to the call manager with success true, and the method returns
                // before the UPLOAD event. The payload must contain a call message.
                val callMessage = ControlMessageUtil.parseMessageBody(message.messagePayload)?.callmessage

                session.callManager.processOutgoingCallMessage(true, convo, message, callMessage!!)
                return
            }
            else -> {
            }
        }

        // On this route a notification reply is added only when the params ask for it.
        // markMessageAsSucceeded adds one for every confirmed text message.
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

    /**
     * Shorthand for the UPLOAD state with no invalidated users.
     */
    private fun postSendFailureEvent(params: MessageUploadParams, message: SelrofenOutbox, errorMessage: String?) {
        postSendFailureEvent(params, UploadState.UPLOAD, message, errorMessage)
    }

    /**
     * Shorthand for no invalidated users; markMessageAsFailed then posts the generic failure
     * event.
     */
    private fun postSendFailureEvent(params: MessageUploadParams, state: UploadState, message: SelrofenOutbox, errorMessage: String?) {
        postSendFailureEvent(params, state, message, listOf(), errorMessage)
    }

    /**
     * With no invalidated users, markMessageAsFailed posts the generic failure event. Otherwise it
     * posts none, and this method posts a single event carrying the state, the error text and the
     * user list.
     */
    private fun postSendFailureEvent(
        params: MessageUploadParams,
        state: UploadState,
        message: SelrofenOutbox,
        invalidatedUsers: List<SelrofenUserInterface>,
        errorMessage: String?
    ) {
        Timber.e("Message failed to send. Error message: $errorMessage")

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
        // Compares the last client MSN the server received with the local uploadMSN. Example:
        // server 5 and client 8 mark sent messages with MSNs 5 through 8 as failed. Server 9 and
        // client 8 raise a critical upload error. Equal values need nothing.
        if (lastReceivedUploadMSN <= 0) {
            Timber.e("Received invalid upload MSN, ignoring: $lastReceivedUploadMSN")
            return
        }

        val clientMSN = session.account.uploadMSN

        when {
            lastReceivedUploadMSN < clientMSN -> {
                // we are ahead of the server
                processMessageErrors(lastReceivedUploadMSN, clientMSN)
            }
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
        // fromMSN..toMSN includes both ends. Each message gets a SERVER_ERROR upload error when
        // enableUploadErrors is on, and is then marked failed with an event. A payload that cannot
        // be parsed is still marked failed.
        Timber.i("Processing message errors from $fromMSN to $toMSN")

        // blockingForEach handles each message on the calling thread and returns once the stream
        // completes.
        messageRepository
            .getSentMessages(fromMSN..toMSN)
            .map { it as SelrofenOutbox }
            .blockingForEach { message ->
                Timber.i("Marking message with MSN ${message.uploadMSN} as failed")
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

                markMessageAsFailed(message, withEvent = true)
            }
    }

    /**
     * No message is changed; both numbers are passed to the notification manager.
     */
    private fun processCriticalError(currentMSN: Long, lastSeenMSN: Long) {
        Timber.e("Critical upload error detected. client MSN: $currentMSN, server MSN: $lastSeenMSN")

        SelrofenCore.getNotificationManager().notifyCriticalUploadError(currentMSN, lastSeenMSN)
    }

    // endregion

    @Throws(InvalidProtocolBufferException::class)
    private fun processSendConfirmation(sendConfirmation: SendMessageConfirmation) {
        // Handles a Switchboard confirmation. It raises downloadMSN if the server's number is
        // higher, fails skipped client MSNs, and finds the sent message by its client MSN. It then
        // either records the error and marks the message failed, or marks it sent and queues link
        // previews. nextExpectedUploadMSN advances only on the success path.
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
            // Example: when 10 is expected and a confirmation for 13 arrives, MSNs 10 to 12 are
            // failed, and 13 itself is handled below.
            processMessageErrors(session.account.nextExpectedUploadMSN, sendConfirmation.clientMsn - 1L)
        }
        val sent = messageRepository.getSentMessage(sendConfirmation.clientMsn)
                .blockingGet().value as? SelrofenOutbox
        // An unknown client MSN ends here without advancing nextExpectedUploadMSN.
        if (sent == null) {
            Timber.e("Unable to find sent message ${sendConfirmation.clientMsn}")
            return
        }

        if (sendConfirmation.hasErrorCode()) {
            Timber.e("Error ${sendConfirmation.errorCode.number} sending message ${sendConfirmation.clientMsn}: ${sendConfirmation.errorDetail}")

            try {

                // Maps the server's codes onto upload error codes; any other code becomes
                // SERVER_ERROR. The error detail and the raw number go into the error. A parse or
                // save failure only skips recording the error.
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

                val error = MessageBody.UploadError.newBuilder()
                        .setErrorCode(internalErrorCode)
                        .setErrorDetail(sendConfirmation.errorDetail)
                        .setDebugMessage("Server error code: ${sendConfirmation.errorCode.number}")
                        .setSourceDevice(1L)
                        .build()

                val updatedMessageBody = MessageBody.parseFrom(sent.messagePayload).toBuilder()
                        .addUploadErrors(error)
                        .build()
                sent.messagePayload = updatedMessageBody.toByteArray()
                sent.save()
            } catch (e: Exception) {
                Timber.e("Unable to add error to message")
                Timber.e(e)
            }

            // Marked failed even when the error could not be recorded. The two suspension codes
            // also post a suspension event.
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

            return
        }

        Timber.i("Message ${sendConfirmation.clientMsn} was successfully sent");
        markMessageAsSucceeded(sent, sendConfirmation.messageId, sendConfirmation.timestamp)

        // After a text or edited text message is sent, send a link preview for it if enabled
        if (SelrofenCore.isSendLinkPreviewsEnabled() && SelrofenConfig.areLinkPreviewsEnabled()) {
            // The link preview params are built from the convo's current users and TTLs, because
            // the original upload params are no longer available. A missing convo skips the
            // preview.
            if (sent.messageType == com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_TXT) {
                val messageBody = MessageBody.parseFrom(sent.messagePayload)
                val messageText = messageBody.text
                val convo = convoRepository.get(sent.getVGroupId())

                convo?.let {
                    val builder = UploadMessageParams.Builder().setvGroupID(convo.getVGroupID())
                            .setRecipients(convo.getAllUsers())
                            .setTtl(convo.getTTL()).setBor(convo.getBurnOnRead())
                    sendLinkPreviewMessage(builder.build(), sent.srvMsgID, messageText, false)
                }
            } else if (sent.messageType == com.lanbetro.selrofen.SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE) {
                val messageBody = MessageBody.parseFrom(sent.messagePayload)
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

        // clientMsn + 1: for example, a confirmation for 13 makes 14 the next expected MSN.
        session.account.updateNextExpectedUploadMSN(sendConfirmation.clientMsn  + 1)
    }

    /**
     * Applies a confirmed send. It stores the server message ID and timestamp, marks the outbox
     * read and SENT, and applies class effects the way postSendSuccessEvent does. Example: a
     * timestamp of 5_250_000 microseconds gives msgTimestamp 5 seconds and usec 250_000.
     */
    private fun markMessageAsSucceeded(message: SelrofenOutbox, messageID: String, timestamp: Long) {
        Timber.i("Marking message ${message.srvMsgID} as succeeded")
        resendMessageStartTime.remove(message.id)
        // The class is read before any deletion, so the checks below still work after the outbox
        // is deleted.
        val msgClass = message.msgClass
        message.srvMsgID = messageID
        message.msgTimestamp = TimeUnit.MICROSECONDS.toSeconds(timestamp)
        // Sub-second part of the microsecond timestamp
        message.usec = (timestamp % 1000000)
        message.readState = SelrofenMessage.ReadState.READ
        message.sentState = SelrofenMessage.SentState.SENT
        message.save()

        // Edits, ROOMWTF, ROOMTITF and reaction messages are deleted once confirmed. Other
        // messages lose the ATTEMPTED_UPLOAD pending action that markMessageAsFailed may have
        // added.
        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE) {
            message.delete()
        } else {
            removePendingAction(message, PendingAction.ActionType.ATTEMPTED_UPLOAD, "", true)
        }

        // The convo must exist here; a missing convo throws.
        val wci = convoRepository.get(message.vGroupId)!!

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
                // Only a user's text edit stamps the edit time, clears cached text and refreshes
                // the convo's last visible message.
                val shouldRefreshLastUserVisibleMessage = messageBody.isContentEdited
                val existingMessageBody =
                    ControlMessageUtil.parseMessageBody(edited.messagePayload)
                val existingMessageBodyBuilder = existingMessageBody.toBuilder()
                when (edited.msgClass) {
                    SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> {
                        // A normal edit -> fill in the updated text
                        if (edit != null) {
                            // linkPreview is a full Text message, so it replaces the original text
                            // whole.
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
                    SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> if (edit != null) {
                        // Just update the location and leave everything else untouched.
                        existingMessageBodyBuilder.location = edit.location
                        existingMessageBodyBuilder.editTimestamp = message.msgTimestamp
                        edited.lastEditTimestamp = message.msgTimestamp
                    }
                    else -> {
                    }
                }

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

            // Reached whether or not the original was found, after the edit outbox was deleted.
            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    UploadState.DELETE,
                    true,
                    message.vGroupId,
                    message
                )
            )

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
                // Same reaction merge as in postSendSuccessEvent, keyed by identifier and sender
                // hash; added counts only when present and true.
                val updatedReactionDataList = originalReactionDataList.addOrRemove(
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
                // Clears the pending reaction action with success true.
                removePendingAction(
                    edited,
                    if (reaction.added) PendingAction.ActionType.ADD_REACTION else PendingAction.ActionType.REMOVE_REACTION,
                    reaction.identifier,
                    true
                )
            }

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
            // Builds the room operation from the message alone, whereas postSendSuccessEvent
            // starts from the params' secureRoomOperation.
            val operation =
                SecureRoomManager.RoomOperation.Builder(message)
                    .setSuccess(true)
                    .build()
            Timber.d("Posting success message")
            secureRoomManager.processRoomPersistenceEvent(operation)
        } else if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION) {
            val oneToOneUser = wci.oneToOneUser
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
            // Same order as postSendSuccessEvent: postponed, verified, failed, reset. The user is
            // saved in every case.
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
            // The call manager gets the convo and message with success true, and the method
            // returns before the notification reply and the UPLOAD event.
            session.callManager.processOutgoingCallMessage(true, wci, message, callMessage!!)
            return
        }

        // Every confirmed text message is registered as a new message reply with the notification
        // manager.
        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {
            SelrofenCore.getNotificationManager().addNewMessageReply(wci, message)
        }

        // Uses the event form with an empty error string and an empty user list.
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

    /**
     * Marks an outbox as failed. It waits out any resend delay, deletes the message or marks it
     * unsent, reports control messages to the room manager, cancels the notification reply, tells
     * the call manager about calls, and posts the failure event when withEvent is true.
     */
    private fun markMessageAsFailed(message: SelrofenOutbox, withEvent: Boolean = true) {
        if (resendMessageStartTime.containsKey(message.id)) {
            // Example: a resend that started at 1000 and fails at 1400 waits 1000 - 400 = 600 ms,
            // shown as SENDING meanwhile. Thread.sleep blocks whichever thread called this, and
            // the entry is then removed.
            val startTime: Long = resendMessageStartTime[message.id] ?: System.currentTimeMillis()
            val delay = DELAY_FAIL_RESEND - (System.currentTimeMillis() - startTime)
            if (delay > 0) {
                message.readState = SelrofenMessage.ReadState.READ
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
                Thread.sleep(delay)
            }
            resendMessageStartTime.remove(message.id)
        }

        // Edits, ROOMWTF, ROOMTITF and reaction messages are deleted rather than kept as unsent.
        // Every other message becomes UNSENT with an ATTEMPTED_UPLOAD pending action, which
        // markMessageAsSucceeded removes after a later success.
        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF || message.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE) {
            message.delete()
        } else {
            message.readState = SelrofenMessage.ReadState.READ
            message.sentState = SelrofenMessage.SentState.UNSENT
            // addPendingAction saves the message and posts a pending-action event; the save below
            // stores the state fields again.
            addPendingAction(message, PendingAction.ActionType.ATTEMPTED_UPLOAD, "")
            message.save()
        }

        // Control messages report a failed room operation built from the message, even when the
        // message was deleted above.
        if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
            val operation =
                SecureRoomManager.RoomOperation.Builder(message)
                    .setSuccess(false)
                    .build()
            Timber.d("Posting failure room persistence event")
            secureRoomManager.processRoomPersistenceEvent(operation)
        }

        // The convo may be missing, in which case the notification and call steps are skipped.
        val wci = convoRepository[message.vGroupId]
        wci?.let {
            SelrofenCore.getNotificationManager().cancelNewMessageReply(wci, message)
        }

        if (wci != null && message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            val messageBody = ControlMessageUtil.parseMessageBody(message.messagePayload)
            val callMessage = messageBody?.callmessage
            // The call manager is told the outgoing call message failed; the payload must contain
            // a call message.
            session.callManager.processOutgoingCallMessage(false, wci, message, callMessage!!)
        }

        // Post event
        if (withEvent) {
            // Skipped when postSendFailureEvent posts its own event listing invalidated users.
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
}
