package com.selrofen.messaging

import android.content.Context
import com.google.protobuf.ByteString
import com.lanbetro.R
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenComposeCtx
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenMemberKeys
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUserValidatorResult
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.Digest
import com.selrofen.files.FileManager
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.SenderInfo
import com.selrofen.session.Session
import com.selrofen.util.logNetworkError
import com.selrofen.util.isEmpty
import com.selrofen.utils.HexUtils
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import timber.log.Timber

/**
 * Uploads an outgoing message through the Switchboard connection. Any file attachment is uploaded
 * before the message is sent.
 */
class SelrofenMessageUploadManager(

    private val context: Context,

    private val session: Session,

    private val convoRepository: ConvoRepository,

    private val switchboard: SwitchboardConnection,

    private val fileManager: FileManager

) : MessageUploadManager {

    private var sawNetworkError = false

    /**
     * Returns true when the message was sent or there was nobody to send it to. It returns false
     * for every failure and for a scheduled resend, and each failure except the resend posts a
     * failure event.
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
            // The list holds one entry per recipient, in recipient order.
            val signingKeys : MutableList<SelrofenMemberKeys> = ArrayList()
            for(recipient in selrofenContext.recipients) {
                val convoUser: SelrofenConvoUser? = convo.getUser(recipient.serverIdHash)
                if (convoUser != null) {
                    signingKeys.add(SelrofenMemberKeys(recipient.serverIdHash, convoUser.transitiveKey))
                } else {
                    signingKeys.add(SelrofenMemberKeys(recipient.serverIdHash, recipient.userSigningKey))
                }
            }

            selrofenContext.signingKeys = signingKeys
        }

        var compose = selrofenContext.getComposeReceiptNew(*validations.toTypedArray())

        // Free the key info stored in the recipients
        for(user in selrofenContext.recipients){
            // This runs after the first receipt is built and before any branch, so every path
            // frees the recipients' key info.
            user.clearAppKeyInfo()
        }

        Timber.d("Benchmark Encode Message total time: " + (System.currentTimeMillis() - startTime))

        // Send only if there is a compose receipt and the context is not in an error state
        if (compose != null && !(selrofenContext.isErrorState && selrofenContext.status.value != 0)) {
            newMessage.cachedKey = compose.packetKey
            // For file uploads, upload the file first, then send the Switchboard message
            if (newMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {

                if (session.fileApiVersion >= 2){
                    // With file API version 2 or later, the proxy upload returns the guid and
                    // domain that the payload must carry. A missing response or an empty guid is
                    // treated as an upload failure.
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
                    selrofenContext.payload = protoBytes
                    // The first receipt was built before the server-assigned guid and domain were
                    // in the payload, so it is rebuilt from the new bytes before sending.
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
                    account.persistNextUploadMSN()

                    // Control, edit and reaction messages are silent and don't update the last user-visible message or timestamps
                    if (newMessage.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL && newMessage.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT && newMessage.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
                        convo.setLastUpdateTimestamp(newMessage.msgTimestamp)
                        convo.setLastUserVisibleMessage(newMessage)
                        convo.setLastOutgoingMessageTimestamp(newMessage.msgTimestamp)
                        // A call message is set as the last message first so that the timestamps
                        // update. The last user-visible message is then recomputed from the
                        // conversation.
                        if (newMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) { // restore the users actual last message
                            convo.refreshLastUserVisibleMessage()
                        }

                        // Save the conversation
                        convoRepository.add(convo)
                    }

                    if (convo.isPrivateChat && selrofenContext.recipients.size > 1) {
                        val user = convo.oneToOneUser!!.user
                        user.setLastMessaged()
                    }

                    // Success!
                    return true
                } else {
                    postSendFailureEvent(uploadParams, newMessage, context.getString(R.string.api_error_network))
                    // Only a false return from sendPacket sets this flag. Exceptions in the catch
                    // block below leave it unchanged.
                    sawNetworkError = true
                    return false
                }
            } catch (ex: Exception) {
                logNetworkError(ex)
                // TLS, DNS and timeout failures post no error text. Any other exception posts the
                // generic sending error.
                if (ex is SSLException || ex is UnknownHostException || ex is SocketTimeoutException) {
                    postSendFailureEvent(uploadParams, newMessage, null)
                    return false
                }
                postSendFailureEvent(uploadParams, newMessage, context.getString(R.string.event_string_unknown_error_sending_message))
                return false
            }
        } else if ((selrofenContext.recipients.isNotEmpty() && messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) || messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF) {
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
}
