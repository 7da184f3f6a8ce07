/*
 * Builds and uploads the data that sets up a newly added device for the active account.
 * pushNewDeviceData wraps the work in a Single. generatePushDeviceRequest first encrypts the
 * account's root storage keys to the new device's EC public key through one shared ECDH context.
 * When content sync is supported, it also encrypts a compressed backup of contacts, 1:1 convos,
 * rooms and their messages as a second message. Every failure along the way collapses to a null
 * request or a false result, so callers see only true or false and never an error.
 */
package com.selrofen.networking.requests

import com.google.protobuf.ByteString
import com.lanbetro.SelrofenCore
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.ECDHCipherContext
import com.selrofen.crypto.KDFAlgo
import com.selrofen.crypto.KDFMeta
import com.selrofen.files.FileVaultPair
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.model.PushNewDeviceRequest
import com.selrofen.proto.ContactBackupProto
import com.selrofen.proto.ConvoBackupProto
import com.selrofen.proto.ConvoPrivatePropertiesProto
import com.selrofen.proto.DeviceSyncProto
import com.selrofen.proto.DeviceToDeviceProto
import com.selrofen.proto.MessageProto
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.compress
import com.selrofen.util.logNetworkError
import com.selrofen.utils.Base32Utils
import com.selrofen.utils.Base64Utils
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Written into both the DeviceBackup header and the ConvoBackup header.
 */
private const val PLATFORM_NAME = "Android"

/**
 * This service is responsible for sending new device data to the server.
 */
class SelrofenPushNewDeviceService(
    private val appClock: SelrofenAppClock,
    private val networkClient: NetworkClient,
    private val sessionManager: SessionManager,
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository
) : PushNewDeviceService {
    /**
     * Created once per service instance and reused for every encryption. The public key read from
     * it after encrypting is placed next to each ciphertext so the receiver can derive the
     * matching secret.
     */
    private val cryptoContext: ECDHCipherContext by lazy { ECDHCipherContext() }

    /**
     * Push the new device data to the server.
     */
    override fun pushNewDeviceData(newDeviceKey: String, supportsContentSync: Boolean, syncMessages: Boolean): Single<Boolean> {
        // The Single only ever succeeds: request-building failures and network errors both become
        // false. Request building, including blocking repository reads, runs on the subscribing
        // thread because no subscribeOn is applied here.
        return Single.create { emitter ->
            Timber.d("Sending new device data to the server")
            // A null request means session, key or encryption trouble, so it resolves to false
            // without touching the network.
            val request = generatePushDeviceRequest(newDeviceKey, supportsContentSync, syncMessages) ?: run {
                Timber.d("Unable to generate push device request")
                emitter.onSuccess(false)
                return@create
            }
            // Only the result callbacks are moved to the io scheduler; the emitter is completed
            // from there.
            networkClient.selrofenRestAPI.pushNewDevice(request)
                    .observeOn(Schedulers.io())
                    .subscribe({
                        Timber.i("Finished sending new device data to the server")
                        emitter.onSuccess(true)
                    }, { error ->
                        error.logNetworkError()
                        // Network failures are logged and reported as false rather than propagated
                        // as an error.
                        emitter.onSuccess(false)
                    })
        }
    }

    /**
     * Generate the push device request - the new device data is encrypted using the new device's public key.
     * The encrypted payload is then sent to the server as a cipher message.
     */
    private fun generatePushDeviceRequest(newDeviceKey: String, supportsContentSync: Boolean, syncMessages: Boolean): PushNewDeviceRequest? {
        // Catches anything thrown below, such as a bad Base32 key, a malformed private-properties
        // payload or a repository error, and turns it into a null request.
        try {
            Timber.d("Generating push device request")
            // Without an active session there is no account key or contact data to send.
            val session = sessionManager.activeSession ?: run {
                Timber.d("User is not logged in")
                return null
            }
            // The new device's key arrives as Base32; the decoded bytes must import as an EC
            // public key or encryptPayload returns null.
            val decodedNewDeviceKey = Base32Utils.fromBase32(newDeviceKey)
            // The root storage keys form the first payload and are always sent, whether or not
            // content sync is supported.
            val keyObj = session.account.rootStorageKeys
            val encryptedPayload = encryptPayload(session, decodedNewDeviceKey, keyObj) ?: run {
                Timber.d("Unable to encrypt new device payload")
                return null
            }
            // The sender's public key and the ciphertext travel together so the new device can
            // perform the ECDH step itself.
            val newDeviceMessage = DeviceToDeviceProto.DeviceToDevice.CipherMessage.newBuilder()
                    .setPubkey(ByteString.copyFrom(cryptoContext.getLocalKey().pubData))
                    .setCiphertext(ByteString.copyFrom(encryptedPayload))
                    .build()
            // hasMore mirrors supportsContentSync, telling the receiver that a second backup
            // message follows in the request.
            val serializedDeviceToDevice = DeviceToDeviceProto.DeviceToDevice.newBuilder()
                    .setSendTimestamp(appClock.getCurrentTime())
                    .setNewDevice(newDeviceMessage)
                    .setHasMore(supportsContentSync)
                    .build().toByteArray()
            val serializedDeviceToDeviceBase64 = Base64Utils.toBase64String(serializedDeviceToDevice)
            // With content sync off, the request carries only the key message and a null backup
            // field.
            val serializedMessageBase64 = if (supportsContentSync) {
                Timber.d("Adding content backup to new device payload")
                val messageBackupPayload = generateDeviceBackupPayload(session = session, syncMessages = syncMessages)
                // The backup is encrypted to the same new-device key; failure here drops the whole
                // request, including the already encrypted key message.
                val messageBackup = encryptPayload(session, decodedNewDeviceKey, messageBackupPayload) ?: run {
                    Timber.d("Unable to encrypt device backup payload")
                    return null
                }
                val messageBackupMessage = DeviceToDeviceProto.DeviceToDevice.CipherMessage.newBuilder()
                        .setPubkey(ByteString.copyFrom(cryptoContext.getLocalKey().pubData))
                        .setCiphertext(ByteString.copyFrom(messageBackup))
                        .build()
                // This wrapper sets only the backup cipher message, with no send timestamp or
                // hasMore flag.
                Base64Utils.toBase64String(DeviceToDeviceProto.DeviceToDevice.newBuilder()
                        .setMessageBackup(messageBackupMessage)
                        .build().toByteArray())
            } else {
                null
            }
            return PushNewDeviceRequest(serializedDeviceToDeviceBase64, serializedMessageBase64)
        } catch (exception: Exception) {
            Timber.d("Error generating push device request: ${exception.message}")
            return null
        }
    }

    /**
     * Generate the device backup payload - this includes contact data, convo data, room data, and messages.
     */
    private fun generateDeviceBackupPayload(session: Session, syncMessages: Boolean): ByteArray {
        Timber.d("Generating device backup payload")
        // One timestamp is used as the version for the contact backup, the convo backup and the
        // outer DeviceBackup, so all three agree.
        val version = appClock.getCurrentTime()
        val contactBackup = generateContactBackup(
                contactManager = session.contactManager,
                version = version
        )
        val convoBackup = generateConvoBackup(
                convoRepository = convoRepository,
                version = version,
                syncMessages = syncMessages
        )
        val payloadProto = DeviceSyncProto.DeviceBackup.newBuilder()
                .setPlatformName(PLATFORM_NAME)
                .setPlatformVersion(SelrofenCore.getApplicationVersion().toString())
                .setVersion(version)
                .setContactBackup(contactBackup)
                .setConvoBackup(convoBackup).build().toByteArray()
        // The serialized backup is compressed here; encryption happens afterwards in the caller.
        return payloadProto.compress()
    }

    /**
     * Encrypts a payload to a raw EC public key. It returns the serialized cipher result, or null
     * if key import, KDF setup or encryption fails.
     */
    private fun encryptPayload(session: Session, key: ByteArray, payload: ByteArray): ByteArray? {
        val pubKey = CryptoEngine.importEcKey(key, false) ?: return null
        // The KDF uses HKDF with SHA-512 and takes the hex-decoded username hash of the session as
        // one of its components.
        val meta = KDFMeta.fromComponents(KDFAlgo.hkdfSha512(), null, HexUtils.fromHex(session.usernameHash)) ?: run {
            Timber.d("Unable to generate kdf meta")
            return null
        }
        val cipherResult = cryptoContext.encrypt(payload, pubKey, meta) ?: run {
            Timber.d("Unable to generate cipher result")
            return null
        }
        // The serialized form is what goes into the CipherMessage ciphertext field.
        return cipherResult.serialize()
    }

    /**
     * Generate the contact backup - backs up the contact manager's backup users.
     */
    private fun generateContactBackup(contactManager: SelrofenContactMan, version: Long): ContactBackupProto.ContactBackup {
        // Only the contact manager's backupUsers are included, stamped with the shared version.
        return contactManager.generateContactBackup(
                contactManager.backupUsers,
                version
        )
    }

    /**
     * Generate the convo backup - this backs up all the convo data.
     */
    private fun generateConvoBackup(convoRepository: ConvoRepository, version: Long, syncMessages: Boolean): ConvoBackupProto.ConvoBackup {
        // The convo backup repeats the platform header and version so it can be read on its own.
        val convoBackupInfo = ConvoBackupProto.ConvoBackup.newBuilder()
                .setPlatformName(PLATFORM_NAME)
                .setPlatformVersion(SelrofenCore.getApplicationVersion().toString())
                .setVersion(version)
        // Only convos in the repository cache are considered. A convo is skipped if it has a null
        // or empty vGroupID, if it is a 1:1 whose partner is the user themselves or is missing
        // (the elvis return skips it), or if it is a room still syncing. For example, a
        // non-private convo with isSyncing true is left out, while the same room with isSyncing
        // false is added as a room.
        convoRepository.getCache().forEach { convo ->
            if (convo.vGroupID.isNullOrEmpty() ||
                    (convo.isPrivateChat && (convo.oneToOneUser ?: return@forEach).user.isSelf) ||
                    (!convo.isPrivateChat && convo.isSyncing)) {
                // Ignore self 1:1 and syncing room convos.
                return@forEach
            }
            // isPrivateChat decides the target list: 1:1 convos go to convos, everything else goes
            // to rooms.
            if (convo.isPrivateChat) {
                Timber.d("Adding 1:1 ${convo.vGroupID} to convo backup")
                convoBackupInfo.addConvos(generateConvoInfo(convo, syncMessages))
            } else {
                Timber.d("Adding room/convo ${convo.vGroupID} to convo backup")
                convoBackupInfo.addRooms(generateRoomInfo(convo = convo, syncMessages = syncMessages))
            }
        }
        return convoBackupInfo.build()
    }

    /**
     * Generate convo 1:1 backup.
     */
    private fun generateConvoInfo(convo: SelrofenConvoInterface, syncMessages: Boolean): ConvoBackupProto.ConvoBackup.ConvoInfo {
        // The caller already skipped private chats with a null oneToOneUser, so the partner is
        // present here.
        val user = convo.oneToOneUser.user
        val participant: MessageProto.MessageBody.Control.RoomMember = MessageProto.MessageBody.Control.RoomMember.newBuilder()
                .setIdhash(user.serverIdHash)
                .setName(user.userAlias)
                .build()
        // Title, description, TTL and burn-on-read use the same Settings shape as rooms.
        val settings = MessageProto.MessageBody.Control.Settings.newBuilder()
                .setTitle(convo.name)
                .setDesc(convo.description)
                .setTtl(convo.ttl)
                .setBor(convo.burnOnRead).build()
        // Messages are collected under the same syncMessages rules as rooms.
        val messageInfos = generateMessageBackup(convo, syncMessages)
        val convoInfoBuilder = ConvoBackupProto.ConvoBackup.ConvoInfo.newBuilder()
                .setVGroupID(convo.vGroupID)
                .addParticipants(participant)
                .setSettings(settings)
                .addAllMessages(messageInfos)
                .setLastReadTimeStamp(convo.lastMessageReadTimestamp)
                .setLastUpdateTimestamp(convo.lastUpdateTimestamp)

        // Set private properties
        convo.privatePropertiesPayload?.let {
            // A payload that fails to parse throws up to generatePushDeviceRequest and aborts the
            // whole request, not just this convo.
            val properties = ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(it)
            convoInfoBuilder.setPrivateProperties(properties)
        }
        return convoInfoBuilder.build()
    }

    /**
     * Generate convo room backup.
     */
    private fun generateRoomInfo(convo: SelrofenConvoInterface, syncMessages: Boolean): ConvoBackupProto.ConvoBackup.RoomInfo {
        // Each stored recovery entry becomes a MsgInfo with its message key, sender hashes, type
        // and timestamp, so the new device can rebuild room control state.
        val recoveryInfoList = SelrofenConvo.getRecoveryInfos(convo.vGroupID)
        val stateRecoveryBuilder = MessageProto.MessageBody.Control.StateRecoveryResponse.newBuilder()
        recoveryInfoList.forEach { recoveryInfo ->
            Timber.d("Adding ${convo.vGroupID} recovery message ${recoveryInfo.messageID} to backup")
            val msgInfo = MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo.newBuilder()
                .setMsgid(recoveryInfo.messageID)
                .setKey(ByteString.copyFrom(recoveryInfo.messageKey))
                .setSenderUser(recoveryInfo.senderUserIDHash)
                .setSenderApp(recoveryInfo.senderAppIDHash)
                .setType(recoveryInfo.msgType)
                .setTimestamp(recoveryInfo.timestamp)
                .build()
            stateRecoveryBuilder.addResponses(msgInfo)
        }
        val stateRecovery = stateRecoveryBuilder.build()

        val participants = ArrayList<MessageProto.MessageBody.Control.RoomMember>()
        // Every room user becomes a RoomMember with the master flag; a public key is attached only
        // when the user has a transitiveKey.
        convo.allUsers.forEach { user ->
            val selrofenUser = user.user
            Timber.d("Adding ${convo.vGroupID} user ${selrofenUser.userAlias} to backup")
            val roomMember = MessageProto.MessageBody.Control.RoomMember.newBuilder()
                    .setIdhash(selrofenUser.serverIdHash)
                    .setName(selrofenUser.userAlias)
                    .setMaster(user.isMaster)
            user.transitiveKey?.let { roomMember.setPubkey(ByteString.copyFrom(it)) }
            participants.add(roomMember.build())
        }

        val settings = MessageProto.MessageBody.Control.Settings.newBuilder()
                .setTitle(convo.name)
                .setDesc(convo.description)
                .setTtl(convo.ttl)
                .setBor(convo.burnOnRead).build()

        // This blocks until the vault lookup finishes. Any failure is treated as having no vault,
        // and the room is still backed up without vault info.
        val fileVaultPair: FileVaultPair? = try {
            SelrofenCore.coreContext.fileVaultManager.getFileVault(convo.vGroupID).blockingGet()
        } catch (e: Exception) {
            null
        }
        val stateBuilder = MessageProto.MessageBody.Control.State.newBuilder()
                .addAllActiveMembers(participants)
                .setSettings(settings)
                .apply {
                    // Vault info is set only when both the info and the vault itself came back.
                    if (fileVaultPair?.fileVaultInfo != null && fileVaultPair.fileVault != null) {
                        this.setFileVaultInfo(fileVaultPair.fileVaultInfo)
                    }
                }
        val state = stateBuilder.build()

        val messageInfos = generateMessageBackup(convo, syncMessages)

        val roomInfoBuilder = ConvoBackupProto.ConvoBackup.RoomInfo.newBuilder()
                .setVGroupID(convo.vGroupID)
                .setState(state)
                .setControlInfo(stateRecovery)
                .addAllMessages(messageInfos)
                .setLastReadTimeStamp(convo.lastMessageReadTimestamp)
                .setLastUpdateTimestamp(convo.lastUpdateTimestamp)

        // Set private properties
        convo.privatePropertiesPayload?.let {
            // Same private-properties handling as 1:1 convos; a parse failure aborts the whole
            // request.
            val properties = ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(it)
            roomInfoBuilder.setPrivateProperties(properties)
        }
        return roomInfoBuilder.build()
    }

    /**
     * Generate the backup of the convo's messages.
     */
    private fun generateMessageBackup(convo: SelrofenConvoInterface, syncMessages: Boolean): MutableList<ConvoBackupProto.ConvoBackup.Message> {
        // Collects the backup messages for one convo; what is gathered depends on syncMessages and
        // on the recorded last control message.
        val convoMessages = ArrayList<ConvoBackupProto.ConvoBackup.Message>()
        val lastControlMessageInfo = SelrofenConvo.getLastControlMessageInfo(convo.vGroupID)
        // There are three cases. With syncMessages, every stored message is included in reversed
        // repository order. Without it, only the last recorded control message is included, if it
        // is still found. With neither, the list is empty.
        val selrofenMessages = if (syncMessages) {
            messageRepository.getMessages(convo.vGroupID).toList().blockingGet().reversed()
        } else if (lastControlMessageInfo != null) {
            messageRepository.getMessage(lastControlMessageInfo.messageID).blockingGet().value?.let {
                listOf(it)
            } ?: listOf()
        } else {
            listOf()
        }
        selrofenMessages.forEach { message ->
            // The recovery control message is only added when its key is cached.
            val addRecoveryControlMessage = lastControlMessageInfo?.messageID == (message.srvMsgID ?: false)
            // A message is kept only if it was sent, has a non-empty payload and a sender, and is
            // not one of the two excluded control types. For example, a sent text with a payload
            // is kept, while a pending message or one with an empty payload is logged and skipped.
            val shouldAddMessage = message.sentState == SelrofenMessage.SentState.SENT &&
                    message.messagePayload?.isNotEmpty() == true &&
                    message.sender != null &&
                    message.messageType != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF &&
                    message.messageType != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF &&
                    if (addRecoveryControlMessage) message.cachedKey != null else true
            if (shouldAddMessage) {
                // A failure while building one message skips only that message; the rest of the
                // convo is still backed up.
                try {
                    Timber.d("Adding ${message.messageType.value} message ${message.srvMsgID} to convo backup")
                    val newMessage = ConvoBackupProto.ConvoBackup.Message.newBuilder()
                            .setIdentifier(message.srvMsgID)
                            .setUserSender(ByteString.copyFrom(message.sender!!.serverIdHash.toByteArray()))
                            .setMessageType(message.messageType.value)
                            .setTimestamp(message.fullTimestampMicros())
                            .setContent(ByteString.copyFrom(message.messagePayload!!))
                            .setExpiration(message.expirationTime)
                            .setBor(message.burnOnReadTTL)
                            .setIsStarred(message.isStarred).apply {
                                // When a last control message is recorded, every control message
                                // carries its key and sender app. currentControl is true only for
                                // the message matching that last control info.
                                if (message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL && lastControlMessageInfo != null) {
                                    this.setControlInfo(ConvoBackupProto.ConvoBackup.Message.ControlInfo.newBuilder()
                                            .setMessageKey(ByteString.copyFrom(lastControlMessageInfo.messageKey))
                                            .setAppSenderId(ByteString.copyFrom(lastControlMessageInfo.senderAppIDHash.toByteArray()))
                                            .setCurrentControl(addRecoveryControlMessage)
                                            .build())
                                    if (addRecoveryControlMessage) {
                                        Timber.d("Added recovery control message info to backup")
                                    }
                                }
                            }.build()
                    // Messages are added in the order they were iterated, so a synced convo keeps
                    // the reversed repository order.
                    convoMessages.add(newMessage)
                } catch (exception: Exception) {
                    Timber.e("Unable to add message to backup")
                    Timber.e(exception)
                }
            } else {
                Timber.d("Ignoring ${message.messageType.msgTypeString} message")
            }
        }
        // The caller adds these to either a ConvoInfo or a RoomInfo.
        return convoMessages
    }
}
