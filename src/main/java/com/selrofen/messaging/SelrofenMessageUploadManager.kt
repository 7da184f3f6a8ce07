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
    private var enableSwitchboardUploads = false
    private var queueStarted: Boolean = false
    /**
     * Callers offer from any thread while the worker thread polls.
     */
    private val uploadQueue = ConcurrentLinkedQueue<MessageUploadParams>()
    /**
     * Keyed by pending action tag; holds the lookup that adds that action.
     */
    private val pendingActionDisposable = ConcurrentHashMap<String, Disposable>()
    private val resendMessageStartTime = ConcurrentHashMap<Int, Long>()
    private val resendMessageDelayType = listOf(
        SelrofenMsgClass.SELROFEN_MSGCLASS_TXT,
        SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION,
        SelrofenMsgClass.SELROFEN_MSGCLASS_FILE
    )
    /**
     * Set during a pass to fail the rest of that pass; reset when the queue drains.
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
        val links = ArrayList<String>()
        // The escaped or plain pattern is chosen by the flag at call time.
        val matcher = when (SelrofenCore.enableEscapeLink) {
            true -> MessageUploadManager.ESCAPE_SECURE_LINK_REGEX.matcher(text)
            false -> MessageUploadManager.SECURE_LINK_REGEX.matcher(text)
        }
        //Iterate through all matches, adding links to the array
        while (matcher.find()) {
            // Each whole match is added in order, duplicates included; text with no match gives an
            // empty list.
            links.add(matcher.group())
        }

        //Return the array
        return links
    }

    /**
     * Asynchronously start the upload queue
     */
    @Synchronized
    private fun processUploads() {
        // Only the offer that takes the queue from empty to one item starts a worker while none is
        // running; later offers are drained by the loop that is already running.
        if (uploadQueue.size==1&&!queueStarted) {
            Timber.d("Starting upload pipeline")
            queueStarted = true

            // One background thread drains the queue, so messages are saved and sent one at a time
            // in the order they were offered.
            Thread {
                while (!uploadQueue.isEmpty()) // Upload is not complete
                {
                    //Get queued upload params
                    val uploadParams = uploadQueue.poll()!!

                    //Perform the save step before uploading
                    Timber.d("Saving message")
                    // A save that throws counts as a failed save, so one bad message does not stop
                    // the rest of the queue.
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
                        // Start times are kept only for resends of text, location and file
                        // messages that saved and are meant to be sent, keyed by resend ID with
                        // wall-clock milliseconds.
                        if(resendMessageDelayType.contains(uploadParams.composeContext!!.outboxMessage.msgClass)) {
                            resendMessageStartTime[uploadParams.resendMessageID] = System.currentTimeMillis()
                        }
                    }

                    // Upload message
                    val uploadSuccess: Boolean = when {
                        // The order matters: failed saves and save-only messages never reach the
                        // network, and a disconnected Switchboard marks the message failed before
                        // any send attempt.
                        !saveSuccess -> {
                            Timber.d("Failed to save message")
                            false
                        }

                        uploadParams.isSaveOnly -> {
                            Timber.d("Message does not need sending")
                            false
                        }

                        !switchboard.isConnected -> {
                            Timber.e("Unable to send message, Switchboard is not connected")
                            markMessageAsFailed(uploadParams.composeContext!!.outboxMessage)
                            false
                        }

                        // Once sawNetworkError is set, each remaining item in this pass is marked
                        // failed without a send attempt; the flag is cleared only after the queue
                        // drains.
                        !sawNetworkError -> {
                            Timber.i("Uploading message")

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
                        // A reaction that was not uploaded, save-only ones included, has its ADD
                        // or REMOVE pending action cleared as failed on the reacted-to message.
                        val action = if ( reactionMessagePayload.added ) ADD_REACTION else REMOVE_REACTION
                        // This blocks the worker thread; if the reacted-to message is not found,
                        // no pending action is removed.
                        val reactedToMessage = messageRepository.getMessage(reactionMessagePayload.messageID).blockingGet().value

                        reactedToMessage?.let {
                            removePendingAction( it, action, reactionMessagePayload.identifier, false)
                        }
                    }
                }

                //Reset error state
                sawNetworkError = false
                queueStarted = false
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
        // For example, message "m1", ADD_REACTION and target "t" give "m1::ADD_REACTION::t";
        // adding and removing must build the same tag to find the same lookup.
        return "$messageID::${actionType.name}::$targetId"
    }

    /**
     * Look up a SelrofenMessageInterface and add a PendingAction to it
     * @param messageID The MessageID of the message to lookup
     * @param actionType The ActionType for this pending action
     * @param targetId The ID of the item that is linked to this action
     */
    private fun addPendingActionAsync(messageID: String, actionType: ActionType, targetId: String) {
        // UNKNOWN actions are never stored or announced.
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
            // An earlier lookup for the same tag is cancelled, so only the latest lookup adds the
            // action.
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
        if (actionType == UNKNOWN) return  //Don't add unknown actions

        // The list is copied, extended and assigned back, then saved; a repeated call stores a
        // second entry with the same type and target.
        Timber.d("Adding new pending action to ${message.srvMsgID} for targetId $targetId: ${actionType.name}")
        val pendingActions = ArrayList<PendingAction>()
        pendingActions.addAll(message.pendingActions)
        pendingActions.add(PendingAction(actionType, targetId))
        message.pendingActions = pendingActions
        message.save()

        // The event is posted after the save with added set to true.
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
            // A lookup still in flight is cancelled so it cannot add the action back after this
            // removal.
            if(!it.isDisposed) {
                Timber.d("Disposing pending action for tag: ${getPendingActionTag(message.srvMsgID, actionType, targetId)}")
                it.dispose()
            }
            pendingActionDisposable.remove(getPendingActionTag(message.srvMsgID, actionType, targetId))
        }

        Timber.d("Removing pending action to ${message.srvMsgID} for targetId $targetId: ${actionType.name}, success: $sendSuccess")
        // Every entry with this type and target is removed; if none match, the list is unchanged
        // but is still saved and the event still posted.
        message.pendingActions =
            message.pendingActions.filterNot {
                it.type == actionType && it.targetId == targetId
            }
        message.save()


        SelrofenCore.postEvent(PendingActionUpdateEvent(message.srvMsgID, actionType, targetId, false, sendSuccess))
    }

    override fun onReceiveLogonPacket(logon: SwitchboardProto.SwitchboardMessage.Logon) {
        // Check the feature flag
        if (logon.hasFeatureFlags() && logon.featureFlags.hasMessageUpload() ) {
            Timber.i("Enabling Switchboard message uploads: ${logon.featureFlags.messageUpload}")
            enableSwitchboardUploads = logon.featureFlags.messageUpload
        }

        // Begin the upload handshake if necessary
        if (logon.hasLastReceivedClientMsn()) {
            // The handshake runs only when the server reports the last client MSN it received.
            processUploadHandshake(logon.lastReceivedClientMsn);
        }
    }

    @Throws(InvalidProtocolBufferException::class)
    override fun onReceiveSendConfirmationPacket(sendConfirmation: SwitchboardProto.SwitchboardMessage.SendMessageConfirmation)
    {
        processSendConfirmation(sendConfirmation);
    }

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
        // The offer must come before this call, because processUploads starts a worker only when
        // the queue holds exactly one item.
        processUploads()
    }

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

    override fun sendControlMessage(params : UploadMessageParams, controlMessage: MessageBody.Control) {
        //Prepare message params
        val messageParams = MessageUploadParams(params)
        // No message type is set here, so the type comes from the copied params.
        messageParams.messagePayload.setControl(controlMessage)

        // Add to upload queue
        uploadQueue.offer(messageParams)
        processUploads()
    }

    override fun sendCallMessage(params: UploadMessageParams, callMessage: MessageBody.CallMessage, convo: SelrofenConvoInterface) {
        val messageParams = MessageUploadParams(params)
        messageParams.messagePayload.setCallmessage( callMessage )
        messageParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE

        // Add to upload queue
        uploadQueue.offer( messageParams )
        processUploads()
    }

    override fun sendVerificationMessage(params: UploadMessageParams, verificationMessage: VideoVerificationMessage) {
        // Prepare message params
        val messageParams = MessageUploadParams( params )
        messageParams.messagePayload.setKeyVerify(
            verificationMessage.toKeyVerify()
        )
        messageParams.messageType = SelrofenMsgType.SELROFEN_MSGTYPE_KEYVERIFICATION
        // Verification messages always get a TTL and burn-on-read of 0, whatever the caller
        // passed.
        messageParams.ttl = 0
        messageParams.burnOnRead = 0

        // Add to upload queue
        uploadQueue.offer( messageParams )
        processUploads()
    }


    companion object {
        private const val DELAY_FAIL_RESEND = 1 * 1000
    }
}
