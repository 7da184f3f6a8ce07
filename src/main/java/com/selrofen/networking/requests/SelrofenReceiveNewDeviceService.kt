/*
 * Receives a new device's sync data over a WebSocket and later restores any cached content backup
 * into contacts, conversations and messages. receiveNewDeviceData opens the socket with
 * identifying headers, emits the local public key once connected, then decrypts each incoming
 * DeviceToDevice frame: root-key frames become events, while a message-backup frame is stored in
 * pendingDeviceBackup and ends the transfer. applyPendingDeviceBackup must run after that stream
 * to decompress, parse and apply the stored backup, clearing the cache once applied. One lazily
 * created cryptoContext supplies both the public key sent out and every decryption, so it lives as
 * long as the service instance.
 */
package com.selrofen.networking.requests

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoBackup
import com.lanbetro.selrofen.SelrofenConvoMember
import com.lanbetro.selrofen.SelrofenInbox
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.Cipher
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.DeviceInfo
import com.selrofen.crypto.ECCurve
import com.selrofen.crypto.ECDHCipherContext
import com.selrofen.crypto.KDFAlgo
import com.selrofen.crypto.KDFMeta
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenRestService
import com.selrofen.proto.ContactBackupProto
import com.selrofen.proto.ConvoBackupProto
import com.selrofen.proto.ConvoBackupProto.ConvoBackup
import com.selrofen.proto.ConvoBackupProto.ConvoBackup.Message
import com.selrofen.proto.DeviceSyncProto
import com.selrofen.proto.DeviceToDeviceProto
import com.selrofen.proto.MessageProto
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.sdk.SelrofenDevice
import com.selrofen.session.Session
import com.selrofen.session.SessionManager
import com.selrofen.util.decompress
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

/**
 * The instance holds pendingDeviceBackup between the two public calls, so the same instance must
 * serve receiveNewDeviceData and applyPendingDeviceBackup for a received backup to be applied.
 */
internal class SelrofenReceiveNewDeviceService(
    private val cipher: SelrofenCipher,
    private val device: SelrofenDevice,
    private val networkClient: NetworkClient,
    private val sessionManager: SessionManager,
    private val convoRepository: ConvoRepository,
) : ReceiveNewDeviceService {

    /**
     * Created on first use and then reused; the key pair advertised in ConnectedEvent is the same
     * one decryptData uses, so frames encrypted to that public key are decrypted by this same
     * instance.
     */
    private val cryptoContext: ECDHCipherContext by lazy {
        ECDHCipherContext.gen(ECCurve.p521(), Cipher.aes256Gcm())
    }

    /**
     * Decrypted but still compressed content backup, set by a message-backup frame and consumed by
     * applyPendingDeviceBackup; null means none was received or it was already applied.
     */
    private var pendingDeviceBackup : ByteArray? = null

    /**
     * Nothing connects until the returned Flowable is subscribed; each subscription runs the block
     * below again, opening its own socket and resetting the cached backup.
     */
    override fun receiveNewDeviceData(
        username: String,
        transactionID: String,
        supportsContentSync: Boolean,
    ): Flowable<ReceiveDeviceDataEvent> {

        return Flowable.create({ emitter ->
            Timber.d("Connecting to webSocket to receive new device data. supportsContentSync: $supportsContentSync")
            // Reset so a backup from an earlier run is not applied when this run delivers only
            // root keys.
            this.pendingDeviceBackup = null

            // Generate hashes to authenticate
            val usernameHash = cipher.generateUsernameHash(username)
            // The hash is needed both as a header and as KDF input, so without it the stream
            // errors before any socket is opened.
            if (usernameHash == null) {
                emitter.onError(Throwable("Unable to generate username hash"))
                return@create
            }
            val salt = device.salt
            val uuid = device.uuid
            // Derived from the device salt and the UUID's bytes; only its srvCommId is used here,
            // hex-encoded as the device header.
            val info = DeviceInfo.compute(salt, uuid.toByteArray())

            // The content-backup flag is sent as "1" when the caller supports content sync and "0"
            // otherwise.
            val headers = Headers.Builder()
                .add(SOCKET_HEADER_USER_HASH, usernameHash)
                .add(SOCKET_HEADER_TRANSACTION_ID, transactionID)
                .add(SOCKET_HEADER_DEVICE_ID, HexUtils.toHexString(info.srvCommId))
                .add(SOCKET_HEADER_ACCEPT_CONTENT_BACKUP, if(supportsContentSync)  "1" else  "0")
                .build()
            val request = Request.Builder()
                .url(networkClient.config.server.baseURL + SelrofenRestService.PUSH_DEVICE.path)
                .headers(headers)
                .build()
            // The socket connects asynchronously; OkHttp calls the listener below on its own
            // threads, and each callback pushes into the emitter.
            val socket = networkClient.httpClient.newWebSocket(
                request,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        Timber.i("Opened webSocket connection")
                        // The subscriber receives the local public key so the sending device can
                        // encrypt its frames to it.
                        emitter.onNext(ConnectedEvent(cryptoContext.localKey.pubData))
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        Timber.i("Received data from webSocket: " + bytes.size())
                        // A frame that is not a valid DeviceToDevice proto ends the whole stream
                        // with an error instead of being skipped.
                        val msg = try {
                            DeviceToDeviceProto.DeviceToDevice.parseFrom(bytes.toByteArray())
                        } catch (e: Exception) {
                            fail(webSocket, Exception("Unable to parse device to device proto"))
                            return
                        }

                        Timber.d("Received device to device proto. contentType: ${msg.contentCase.name}, hasNewDevice: ${msg.hasNewDevice()}, hasMore: ${msg.hasMore}, hasMessageBackup: ${msg.hasMessageBackup()}")

                        // A frame carrying neither newDevice nor messageBackup matches no branch
                        // and is ignored, leaving the socket open.
                        if (msg.hasNewDevice()) {
                            Timber.d("Parsing new device data")
                            // The username hash is fed to the KDF, so both devices must derive it
                            // from the same username for the keys to match.
                            val data = decryptData(
                                usernameHash,
                                msg.newDevice.pubkey.toByteArray(),
                                msg.newDevice.ciphertext.toByteArray(),
                            )
                            if (data == null) {
                                fail(webSocket, Exception("Unable to decrypt root keys"))
                                return
                            }

                            Timber.d("Sending RootKeysDataEvent")
                            emitter.onNext(RootKeysDataEvent(data, msg.hasMore))
                            // hasMore true keeps the socket open for further frames such as a
                            // following message backup; when false the sync ends here and the
                            // socket closes with 1000, the WebSocket normal-closure code, which
                            // normally leads to onClosed completing the stream.
                            if (!msg.hasMore) {
                                Timber.d("Closing socket because there's no more data")
                                emitter.onNext(FinishedSyncingEvent())
                                webSocket.close(1000, null)
                            }
                        } else if (msg.hasMessageBackup()) {
                            Timber.d("Parsing content backup data")
                            // The decrypted backup is cached, not emitted; it stays compressed
                            // until applyPendingDeviceBackup.
                            pendingDeviceBackup = decryptData(
                                usernameHash,
                                msg.messageBackup.pubkey.toByteArray(),
                                msg.messageBackup.ciphertext.toByteArray(),
                            )
                            if (pendingDeviceBackup == null) {
                                fail(webSocket, Exception("Unable to decrypt device backup"))
                                return
                            }
                            Timber.d("Sending FinishedSyncingEvent")

                            // A message-backup frame always ends the transfer, whatever its
                            // hasMore flag says.
                            emitter.onNext(FinishedSyncingEvent())
                            Timber.d("Closing socket after caching content backup")
                            webSocket.close(1000, null)
                        }
                    }

                    // Every normal closure, including the ones this listener starts itself,
                    // completes the stream.
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        super.onClosed(webSocket, code, reason)
                        Timber.d("WebSocket was closed. code: $code reason: $reason")
                        emitter.onComplete()
                    }

                    // Transport failures end the stream with the throwable; RxJava ignores the
                    // onComplete that follows because the emitter has already terminated.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        super.onFailure(webSocket, t, response)
                        Timber.d("WebSocket received an error: ${t.message}")
                        emitter.onError(t)
                        emitter.onComplete()
                    }

                    // Closes the socket before erroring the stream; a later onClosed call then
                    // finds the emitter terminated and its onComplete is ignored.
                    private fun fail(webSocket: WebSocket, exception: Throwable) {
                        webSocket.close(1000, null)
                        emitter.onError(exception)
                    }
                },
            )
            // RxJava runs this on disposal and also when the emitter terminates, so the socket is
            // closed on every exit path. BUFFER queues all events for a slow subscriber, so no
            // root-key event is dropped.
            emitter.setCancellable {
                Timber.d("Closing socket because sub was disposed")
                socket.close(1000, null)
            }
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * Applies the cached device backup, restoring its contacts and conversations.
     */
    override fun applyPendingDeviceBackup(): Single<DeviceBackupResult> {

        // Runs synchronously on subscription; a missing session yields success=false, while a
        // missing backup yields a result with only success=true set.
        return Single.create<DeviceBackupResult> { emitter ->

            val session = sessionManager.activeSession
            if (session == null) {
                emitter.onSuccess(DeviceBackupResult(success = false))
                return@create
            }

            val pendingBackup = pendingDeviceBackup
            if (pendingBackup == null) {
                // If we didn't receive device backup info we'll still mark the sync as successful.
                emitter.onSuccess(DeviceBackupResult(success = true))
                return@create
            }

            Timber.d("Processing pending device backup")
            // Corrupt data throws here, which Single.create turns into an error; the pending
            // backup is then left in place because it is only cleared further down.
            val backup = DeviceSyncProto.DeviceBackup.parseFrom(pendingBackup.decompress())

            // Each flag stays false both when its section is absent and when its restore fails.
            var didSucceedContactsSync = false
            if (backup.hasContactBackup()) {
                didSucceedContactsSync = restoreContactBackup(session, session.contactManager, backup.contactBackup)
            }

            var didSucceedConvosSync = false
            var didSucceedMessageSync = false
            if (backup.hasConvoBackup()) {
                // first is whether the convo pass finished without an exception, second whether
                // any messages were restored.
                val convoResults = restoreConvoBackup(session, convoRepository, backup.convoBackup)
                didSucceedConvosSync = convoResults.first
                didSucceedMessageSync = convoResults.second
            }

            // Clear the pending backup because it has been applied
            this.pendingDeviceBackup = null

            // success is true whenever this point is reached, even if both restores failed; the
            // per-part flags carry the detail.
            emitter.onSuccess(DeviceBackupResult(success = true, restoredContactBackup = didSucceedContactsSync, restoredConvoBackup = didSucceedConvosSync, restoredMessages = didSucceedMessageSync))
        }

    }


    /**
     * Returns null on any import or KDF failure instead of throwing, so the socket listener can
     * turn null into a stream error and close the socket.
     */
    private fun decryptData(
        usernameHash: String,
        pubKey: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray? {
        val publicKey = CryptoEngine.importEcKey(pubKey, false)
        if (publicKey == null) {
            Timber.d("Unable to import ec key")
            return null
        }
        // The frame's ciphertext bytes are parsed into a CipherResult before decryption.
        val ciphertextResult = CipherResult.fromBuffer(ciphertext)
        if (ciphertextResult == null) {
            Timber.d("Unable to import cipher result")
            return null
        }
        // HKDF-SHA512 with the username hash decoded from hex as its third component; the sender
        // has to use the same parameters to derive the matching key.
        val kdf = KDFMeta.fromComponents(KDFAlgo.hkdfSha512(), null, HexUtils.fromHex(usernameHash))
        if (kdf == null) {
            Timber.d("Unable to generate kdf meta")
            return null
        }

        // ECDH of the local private key with the sender's public key, followed by the KDF, yields
        // the AES-256-GCM key; the nullable result is passed through unchanged.
        return cryptoContext.decrypt(ciphertextResult, publicKey, kdf)
    }

    /**
     * Saves contacts that were restored in the content sync from a new device.
     */
    private fun restoreContactBackup(session: Session, contactManager: SelrofenContactMan, backup: ContactBackupProto.ContactBackup): Boolean {
        Timber.d("Restoring contact backup ${backup.version} from ${backup.platformName} ${backup.platformVersion}")
        // The boolean reported here becomes restoredContactBackup in the final result.
        val persisted = contactManager.persistContactBackup(backup, backup.version, true)
        Timber.d("Successfully persisted contact backup: $persisted")
        return persisted
    }

    /**
     * Saves conversations and their messages that were restored in the content sync from a new device.
     */
    private fun restoreConvoBackup(session: Session, convoRepository: ConvoRepository, backup: ConvoBackupProto.ConvoBackup): Pair<Boolean, Boolean> {
        // Set true by any 1:1 convo that has messages, or by a room with more than one message.
        var didSucceedMessagesSync = false
        Timber.d("Restoring convo backup ${backup.version} from ${backup.platformName} ${backup.platformVersion}")
        // An exception anywhere in either loop stops the whole restore and reports (false, false),
        // even if some convos and messages were already added.
        try {

            Timber.d("Restoring 1:1 convos")
            for (convo in backup.convosList) {
                // A null result skips this convo and its messages, but the loop carries on with
                // the next one.
                val restoredConvo = SelrofenConvo.restoreFromBackup(convo.toSelrofenConvoBackup(), true)
                if(restoredConvo != null) {
                    Timber.d("Successfully restored ${convo.vGroupID}")
                    // These timestamps must be set before restoreMessages, because SelrofenInbox
                    // compares against lastMessageReadTimestamp to decide what stays unread.
                    restoredConvo.lastMessageReadTimestamp = convo.lastReadTimeStamp
                    restoredConvo.lastConvoReadTimestamp = convo.lastReadTimeStamp
                    restoredConvo.lastUpdateTimestamp = convo.lastUpdateTimestamp
                    restoredConvo.setSyncing(false)
                    convoRepository.add(restoredConvo)

                    // Restore messages for this convo
                    if(convo.messagesList.isNotEmpty()) {
                        Timber.d("Restoring messages for ${convo.vGroupID}")
                        didSucceedMessagesSync = true
                        restoreMessages(session, restoredConvo, convo.messagesList, null)
                        // The convo is added once before its messages and again after, so the
                        // second add carries the unread counts and last-update timestamp that
                        // restoreMessages sets.
                        convoRepository.add(restoredConvo)
                    }
                } else {
                    Timber.e("Unable to restore convo ${convo.vGroupID}")
                }
            }

            Timber.d("Restoring rooms and groups convos")
            for (convo in backup.roomsList) {
                val restoredConvo = SelrofenConvo.restoreFromBackup(convo.toSelrofenConvoBackup(), true)
                if(restoredConvo != null) {
                    Timber.d("Successfully restored ${convo.vGroupID}")
                    // Each active member's pubkey is set as that user's transitive key and written
                    // back with updateUser; a member without a pubkey passes null.
                    convo.state.activeMembersList.forEach { member ->
                        restoredConvo.getUser(member.idhash).apply {
                            this.setTransitiveKey(member.pubkey?.toByteArray())
                        }.also { user ->
                            restoredConvo.updateUser(user)
                        }
                    }
                    restoredConvo.lastMessageReadTimestamp = convo.lastReadTimeStamp
                    restoredConvo.lastConvoReadTimestamp = convo.lastReadTimeStamp
                    restoredConvo.lastUpdateTimestamp = convo.lastUpdateTimestamp
                    // Rooms start with a cleared unread count; restoreMessages sets it again if
                    // the room has messages.
                    restoredConvo.clearUnreadMessageCount()
                    // Ends up holding the msgid of the last non-leave control response in list
                    // order, later matched against the restored messages.
                    var roomControlMessageID: String? = null
                    if (convo.hasControlInfo()) {
                        convo.controlInfo.responsesList.forEach { response ->
                            // Restoring room info control messages
                            if(response.type != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM.value) {
                                roomControlMessageID = response.msgid
                            }
                            Timber.d("Saving room control message info for ${restoredConvo.vGroupID}: ${response.type}")
                            SelrofenConvo.addControlMessageInfo(
                                restoredConvo.vGroupID,
                                response.msgid,
                                response.key.toByteArray(),
                                response.senderUser,
                                response.senderApp,
                                SelrofenMsgType.getMsgType(response.type),
                                response.timestamp,
                                null,
                            )
                        }
                        // Syncing is cleared here only for rooms that carry control info.
                        restoredConvo.setSyncing(false)
                    }
                    convoRepository.add(restoredConvo)

                    // Restore messages; the room control message's identifier key is saved to its control info
                    if (convo.messagesList.isNotEmpty()) {
                        Timber.d("Restoring messages for ${convo.vGroupID}")
                        // A room counts as message-synced only with more than one message. A room
                        // never clears a result that earlier convos or rooms already set.
                        didSucceedMessagesSync = didSucceedMessagesSync || convo.messagesList.size > 1
                        // Passing roomControlMessageID lets restoreMessages attach the identifier
                        // key to that control message's saved info.
                        restoreMessages(session, restoredConvo, convo.messagesList, roomControlMessageID)
                        convoRepository.add(restoredConvo)
                    }
                } else {
                    Timber.e("Unable to restore convo ${convo.vGroupID}")
                }
            }

            // first is true whenever both loops finish, even if every restoreFromBackup returned
            // null.
            return Pair(true, didSucceedMessagesSync)
        } catch (ex: Exception) {
            SelrofenBugReporter.report(ex)
            Timber.e(ex)
            return Pair(false, false)
        }
    }

    /**
     * Restores messages from a backup to a conversation.
     * @param controlMessageID Control message to search Puid value. If there is no value just enter null.
     */
    private fun restoreMessages(session: Session, convo: SelrofenConvoInterface, messages: List<Message>, controlMessageID: String?) {
        // Collects every message constructed without an exception; a failed save still adds it,
        // since the save result is only logged.
        val savedMessages = mutableListOf<SelrofenMessage>()
        // Sorting oldest first lets lastOrNull below pick the newest qualifying message.
        messages.sortedBy { message -> message.timestamp }.forEach {
            try {
                // A message counts as outbox when its sender bytes, read as UTF-8, equal this
                // session's username hash; any other sender is treated as received.
                val isOutboxMessage = it.userSender.toStringUtf8() == session.usernameHash
                Timber.d("Processing ${if(isOutboxMessage) "outbox" else "inbox"} message ${it.identifier} with timestamp ${it.timestamp} and type ${it.messageType}")
                val message = if(isOutboxMessage) {
                    SelrofenOutbox(convo.vGroupID, it)
                } else {
                    // Pass in the last read timestamp so that messages that aren't read end up being unread.
                    SelrofenInbox(convo.vGroupID, it, convo.lastMessageReadTimestamp)
                }

                if(message.readState == SelrofenMessage.ReadState.UNREAD) {
                    Timber.d("Message was left unread with timestamp: ${message.fullTimestampMicros()} and convo timestamp ${convo.lastMessageReadTimestamp}")
                }
                if(message.isUserMentioned) {
                    Timber.d("Message mentions the current user: ${it.identifier}")
                }

                val success = message.save()
                if(success) {
                    Timber.d("Saved message to database")
                }
                savedMessages.add(message)

                // This is a control message. Get the Identifier Puid value
                if (message.srvMsgID == controlMessageID) {
                    val identifierPuid = message.controlMessageIdentifierKey
                    SelrofenConvo.addIdentifierStateKeyToControlMessageInfo(message.srvMsgID, identifierPuid)
                }
            } catch (ex: Exception) {
                Timber.e("Unable to process message ${it.identifier}, skipping it. ${ex.message}")
                Timber.e(ex)
            }
        }

        // The root convo backup may have a last update timestamp but if it doesn't let's set it to
        // the timestamp of the most recent message.
        if(convo.lastUpdateTimestamp <= 0) {
            convo.lastUpdateTimestamp = savedMessages.lastOrNull{ it.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL || it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM }?.msgTimestamp ?: 0
        }

        // Set the unread mention count of the conversation
        convo.setUnreadMentionMessageCount(savedMessages.count { it.isUserMentioned && it.readState == SelrofenMessage.ReadState.UNREAD })
        // Set the unread count of the conversation
        convo.setUnreadMessageCount(savedMessages.count { it.readState == SelrofenMessage.ReadState.UNREAD })
        // After processing all messages let's refresh the last message snippet
        convo.refreshLastUserVisibleMessage()
    }

    /**
     * Takes a [ConvoBackup.ConvoInfo] and converts it to a [SelrofenConvoBackup].
     */
    private fun ConvoBackup.ConvoInfo.toSelrofenConvoBackup(): SelrofenConvoBackup {
        // Room type is derived from the vGroupID alone; every participant becomes a member, and
        // those flagged master are also listed in the master array. Private properties are passed
        // only when present, otherwise null.
        return SelrofenConvoBackup(
            SelrofenConvo.getRoomTypeForVGroupID(vGroupID).value,
            participantsList.map { SelrofenConvoMember(it.idhash, it.name) }.toTypedArray(),
            vGroupID,
            settings.ttl,
            settings.bor,
            settings.title,
            settings.desc,
            participantsList.filter { it.master }.map { it.idhash }.toTypedArray(),
            if(hasPrivateProperties()) privateProperties.toByteArray() else null,
        )
    }

    /**
     * Takes a [ConvoBackup.RoomInfo] and converts it to a [SelrofenConvoBackup].
     */
    private fun ConvoBackup.RoomInfo.toSelrofenConvoBackup(): SelrofenConvoBackup {
        // Same mapping as for 1:1 convos, but members and settings come from the room's state,
        // using only its active members.
        return SelrofenConvoBackup(
            SelrofenConvo.getRoomTypeForVGroupID(vGroupID).value,
            state.activeMembersList.map { SelrofenConvoMember(it.idhash, it.name) }.toTypedArray(),
            vGroupID,
            state.settings.ttl,
            state.settings.bor,
            state.settings.title,
            state.settings.desc,
            state.activeMembersList.filter { it.master }.map { it.idhash }.toTypedArray(),
            if(hasPrivateProperties()) privateProperties.toByteArray() else null,
        )
    }

    /**
     * Header names sent when opening the socket in receiveNewDeviceData.
     */
    companion object {
        private const val SOCKET_HEADER_USER_HASH = "selrofen-user-hash"
        private const val SOCKET_HEADER_TRANSACTION_ID = "selrofen-transaction-id"
        private const val SOCKET_HEADER_DEVICE_ID = "selrofen-device-sha"
        private const val SOCKET_HEADER_ACCEPT_CONTENT_BACKUP = "selrofen-accept-message-backup"
    }
}
