package com.selrofen.messaging

import android.content.Context
import com.lanbetro.config.SelrofenServerConfiguration
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.selrofen.FileParams
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.files.FileDecryptionRequest
import com.selrofen.files.FileEncryptionRequest
import com.selrofen.files.FileManager
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.proto.MessageProto.MessageBody.ContentCase
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session
import com.selrofen.util.copy
import com.selrofen.util.getDecryptedFile
import com.selrofen.util.getDecryptedFileDirectory
import com.selrofen.util.getEncryptedFile
import com.selrofen.util.isEmpty
import com.selrofen.util.toFile
import timber.log.Timber

class SelrofenMessageUploadManager(
    private val context: Context,
    private val messageRepository: MessageRepository,
    private val fileManager: FileManager,
    private val session: Session,
    private val serverConfig: SelrofenServerConfiguration?,
) : MessageUploadManager {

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


        // A ttl of zero is accepted; only negative values are rejected.
        if (params.ttl < 0L) {
            Timber.e("Message upload is missing ttl value")
            return false
        }

        // A burn-on-read of -1 is accepted; only values below -1 are rejected.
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

        val requiresComplianceBot = requiresComplianceBot(params.messageType)
        // The non-null assertion on serverConfig runs only when a compliance bot is required, so a
        // null configuration throws only for those message types.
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
        // The compliance bot is filtered out first so it never counts as an extra recipient, even
        // when it isn't a member of the convo.
        val recipientHasExtraUser = recipients.any { recipient -> !(convo.getAllUsers().any { it.serverIDHash == recipient.serverIDHash }) }
        // Room control messages may target users who aren't in the convo yet, so extra recipients
        // are allowed only for these four types.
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

    private fun copyExistingMessageData(params: MessageUploadParams, convo: SelrofenConvoInterface): Boolean {
        // An id of zero or less means this is not a resend, and the params pass through unchanged.
        if (params.resendMessageID <= 0) {
            return true
        }

        // This blocks the calling thread until the repository returns.
        val message = messageRepository.getMessage(params.resendMessageID).blockingGet().value
        if (message == null) {
            Timber.e("Unable to find existing message to resend")
            return false
        } else if (message.isInbox) {
            Timber.e("Unable to resend inbox message")
            return false
        }

        if (message.msgClass === SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
            val file = message.getSecureFileTransferMessage()
            // For file messages the file params are rebuilt from the stored metadata, and the
            // payload is not reparsed. ensureFilesExist later attaches the file to the payload.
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
        // The resend goes to everyone currently in the convo, not to the original recipients.
        params.recipients = convo.getAllUsers()

        if (message.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
            params.messagePayload = try {
                // Upload errors from the earlier attempt are cleared so the resent payload doesn't
                // carry them.
                MessageBody.parseFrom(message.messagePayload)
                    .toBuilder()
                    .clearUploadErrors()
            } catch (e: Exception) {
                Timber.e("Unable to parse existing message payload")
                Timber.e(e)
                return false
            }
        }

        params.pendingActionsPayload = message.pendingActions
        // The old message is deleted only after every field has been copied, so any earlier
        // failure leaves it untouched.
        message.deleteMessageOnly()
        return true
    }

    private fun ensureFilesExist(uploadParams: MessageUploadParams): Boolean {
        val fileParams = uploadParams.fileUploadParams
        if (fileParams == null) {
            // Nothing to do
            return true
        }

        var decryptedFile = context.getDecryptedFile(fileParams)
        var encryptedFile = context.getEncryptedFile(fileParams.guid)
        Timber.d("Processing file params for guid: ${fileParams.guid}. Decrypted exists: ${decryptedFile.exists()}, encrypted exists: ${encryptedFile.exists()}")

        // Decryption runs first because the encryption step below reads from the decrypted file's
        // path.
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

            // The encryption result may use a different guid, so the params are switched to the
            // result's guid, key and hash.
            encryptedFile = context.getEncryptedFile(encryptedFileResult.guid)
            Timber.d("Successfully encrypted file to ${encryptedFile.absolutePath}")
            fileParams.guid = encryptedFileResult.guid
            fileParams.decryptionKey = encryptedFileResult.decryptionKey
            fileParams.encryptedFileHash = encryptedFileResult.fileHash
        }

        // On a resend the file is re-encrypted under a new guid and key. The old encrypted file is
        // deleted, and the decrypted contents are moved to the path for the new guid.
        if (uploadParams.resendMessageID > -1) {
            /*
            This is a resend, so create a new encrypted file and copy the decrypted contents to a new file
             */
            Timber.d("Attempting to copy existing files")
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

        // Both files must exist before the file is attached to the payload.
        if (!decryptedFile.exists() || !encryptedFile.exists()) {
            Timber.e("Missing final files")
            return false
        }

        // This sets the file on the payload for every file upload, including resends whose payload
        // was not reparsed.
        uploadParams.messagePayload.setFile(fileParams.toFile(context))
        return true
    }

    private fun addSenderName(messageBody: MessageBody.Builder) {
        if (!messageBody.hasSenderUserName()) {
            messageBody.setSenderUserName(session.username)
        }
    }

    private fun addTargetUsers(messageBody: MessageBody.Builder, convo: SelrofenConvoInterface) {
        // The sender is excluded by comparing against the session's username hash.
        val users = convo.getAllUsers()
            .filter { it.serverIDHash != session.usernameHash }
            .map {
                MessageBody.User.newBuilder()
                    .setUserid(it.serverIDHash)
                    .setUsername(it.user.userAlias)
                    .build()
            }

        // Both the username list and the v2 user list are filled from the same users.
        messageBody.addAllTargetUsers(users.map { it.username })
        messageBody.addAllTargetUsersv2(users)
    }

    private fun removeUnsupportedBotRecipients(uploadParams: MessageUploadParams, convo: SelrofenConvoInterface) {
        try {
            val roomType = convo.roomType
            // Bot filtering is skipped in private chats.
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

            // An explicit iterator is used so that recipients can be removed while the list is
            // being walked.
            val recipientIterator = uploadParams.recipients.iterator()
            while (recipientIterator.hasNext()) {
                val recipient = recipientIterator.next()
                val user = recipient.user

                if (!user.isBot) {
                    continue
                }

                // A bot is filtered only in group conversations or when it is a member. Otherwise
                // it stays in the recipients.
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

                // For supported bot messages with text, a bot is kept only if its server id hash
                // appears in the mention list. Supported messages without text keep every bot.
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
            // Any failure is logged and reported rather than rethrown. The recipients stay as far
            // as filtering had reached, and the caller continues.
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
        }
    }


}
