// Stand-in for the app's backend server (part of the local server replacement, see SelrofenServer):
// the switchboard websocket, which logs devices on, delivers their queued messages and relays new
// ones between users.
package com.selrofen.server

import com.google.protobuf.ByteString
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString as OkByteString

/**
 * One websocket per logged-in device (headers selrofen-appid, selrofen-auth-token from the login,
 * selrofen-last-msg-id: the highest server MSN the device already has). Frames both ways are
 * SwitchboardMessage packets sealed with the device's session key.
 */
class SwitchboardHub(private val server: SelrofenServer) {

    private val state get() = server.state
    private val cipher get() = server.cipher
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    /** The result of relaying one message. */
    class Relayed(val messageID: String, val serverMsn: Long, val seconds: Long, val microSeconds: Long)

    fun isConnected(appID: String): Boolean = sockets.containsKey(appID)

    /** Upgrades an authenticated request; 401 for an unknown device or a wrong token, 403 when suspended. */
    fun upgrade(request: RecordedRequest): MockResponse {
        val device = state.device(request.getHeader("selrofen-appid"))
        val token = request.getHeader("selrofen-auth-token")
        if (device == null || device.switchboardToken == null || device.switchboardToken != token) {
            return MockResponse().setResponseCode(401)
        }
        if (device.suspended || device.account.suspended) return MockResponse().setResponseCode(403)
        val lastMsn = request.getHeader("selrofen-last-msg-id")?.toLongOrNull() ?: 0L
        device.queue.removeIf { it.serverMsn <= lastMsn }
        return MockResponse().withWebSocketUpgrade(Listener(device))
    }

    private inner class Listener(private val device: ServerState.DeviceRecord) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.put(device.appID, webSocket)?.takeIf { it !== webSocket }?.close(1000, "replaced")
            val pending = device.queue.toList()
            send(device, SwitchboardMessage.newBuilder().setLogon(
                SwitchboardMessage.Logon.newBuilder().setResponse(true).setPendingMessagesCount(pending.size.toLong())
            ).build())
            pending.forEach { send(device, downloadPacket(it)) }
            send(device, SwitchboardMessage.newBuilder().setSyncEnd(SwitchboardMessage.SyncEnd.getDefaultInstance()).build())
        }

        override fun onMessage(webSocket: WebSocket, bytes: OkByteString) {
            val key = device.sessionKey ?: return
            val plain = cipher.openSessionBytes(key, bytes.toByteArray()) ?: return
            val packet = try {
                SwitchboardMessage.parseFrom(plain)
            } catch (e: Exception) {
                return
            }
            when (packet.contentCase) {
                SwitchboardMessage.ContentCase.SEND_MESSAGE -> {
                    val confirmation = relay(device, packet.sendMessage)
                    send(device, SwitchboardMessage.newBuilder().setSendConfirmation(confirmation).build())
                }
                SwitchboardMessage.ContentCase.DEVICE_SYNC -> {
                    // read state goes to the user's other devices
                    state.activeDevices(device.account).filter { it !== device }.forEach { send(it, packet) }
                }
                SwitchboardMessage.ContentCase.PRESENCE -> device.account.presence = packet.presence.status
                else -> {}
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(device.appID, webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(device.appID, webSocket)
        }
    }

    private fun send(device: ServerState.DeviceRecord, packet: SwitchboardMessage): Boolean {
        val socket = sockets[device.appID] ?: return false
        val key = device.sessionKey ?: return false
        return socket.send(OkByteString.of(*cipher.sealSession(key, packet.toByteArray())))
    }

    private fun downloadPacket(message: ServerState.QueuedMessage): SwitchboardMessage =
        SwitchboardMessage.newBuilder().setDownloadMessage(
            SwitchboardMessage.DownloadMessage.newBuilder()
                .setMessageId(message.messageID)
                .setSeqNumber(message.serverMsn)
                .setVgroupId(message.vGroupID)
                .setFromUname(message.fromUsernameHash)
                .setFromAppid(message.fromAppID)
                .setTimestamp(message.seconds)
                .setMicroSecs(message.microSeconds)
                .setMessageType(message.messageType)
                .setMessageBody(ByteString.copyFrom(message.body))
        ).build()

    /**
     * Queues the message for every target device and pushes it to those online. Recipient targets
     * must be active devices of other accounts; outbox targets must be the sender's own other
     * devices. Anything else is refused with VALIDATION_ERROR, a suspended sender with
     * SUSPENDED_APP / SUSPENDED_USER.
     */
    fun relay(sender: ServerState.DeviceRecord, message: SwitchboardMessage.SendMessage): SwitchboardMessage.SendMessageConfirmation {
        val confirmation = SwitchboardMessage.SendMessageConfirmation.newBuilder().setClientMsn(message.clientMsn)
        val error = when {
            sender.suspended -> SwitchboardMessage.SendMessageConfirmation.ErrorCode.SUSPENDED_APP
            sender.account.suspended -> SwitchboardMessage.SendMessageConfirmation.ErrorCode.SUSPENDED_USER
            else -> null
        }
        if (error != null) return confirmation.setErrorCode(error).build()

        val targets = message.recipientsList + message.outboxList
        val foreignOutbox = message.outboxList.any { state.device(it.appId)?.account?.let { acc -> acc !== sender.account } ?: false }
        if (targets.any { state.device(it.appId) == null } || foreignOutbox) {
            return confirmation.setErrorCode(SwitchboardMessage.SendMessageConfirmation.ErrorCode.VALIDATION_ERROR)
                .setErrorDetail("unknown target").build()
        }
        // suspended targets are skipped; the sender itself never gets its own message back
        val recipients = message.recipientsList.mapNotNull { state.device(it.appId) }
            .filter { !it.suspended && !it.account.suspended && it !== sender }
        val outbox = message.outboxList.mapNotNull { state.device(it.appId) }
            .filter { !it.suspended && it !== sender }

        val relayed = enqueue(sender, message, recipients + outbox)
        return confirmation.setServerMsn(relayed.serverMsn).setMessageId(relayed.messageID).setTimestamp(relayed.seconds).build()
    }

    private fun enqueue(sender: ServerState.DeviceRecord, message: SwitchboardMessage.SendMessage, targets: List<ServerState.DeviceRecord>): Relayed {
        val now = System.currentTimeMillis() * 1000
        val seconds = now / 1_000_000
        val micros = now % 1_000_000
        val messageID = state.newID()
        val serverMsn = state.nextMsn()
        state.noteConversation(message.vgroupId, targets.map { it.account.usernameHash } + sender.account.usernameHash)
        // A room leave's type is in the clear: the sender is out of the room.
        if (message.messageType == LEAVE_ROOM_TYPE) state.leaveConversation(message.vgroupId, sender.account.usernameHash)
        for (target in targets.distinct()) {
            val queued = ServerState.QueuedMessage(
                serverMsn = serverMsn,
                messageID = messageID,
                vGroupID = message.vgroupId,
                fromUsernameHash = sender.account.usernameHash,
                fromAppID = sender.appID,
                seconds = seconds,
                microSeconds = micros,
                messageType = message.messageType,
                body = message.encryptedMessage.toByteArray()
            )
            target.queue.add(queued)
            send(target, downloadPacket(queued))
        }
        return Relayed(messageID, serverMsn, seconds, micros)
    }

    /** A message uploaded over REST: the payload is a serialized SendMessage. */
    fun relayEncoded(sender: ServerState.DeviceRecord, payload: ByteArray): Relayed? {
        val message = try {
            SwitchboardMessage.SendMessage.parseFrom(payload)
        } catch (e: Exception) {
            return null
        }
        val confirmation = relay(sender, message)
        if (confirmation.hasErrorCode()) return null
        return Relayed(confirmation.messageId, confirmation.serverMsn, confirmation.timestamp, 0)
    }

    /** New devices of an account waiting on /push-device for an existing device to send them its data. */
    private val waitingDevices = ConcurrentHashMap<String, MutableList<WebSocket>>()

    /**
     * /push-device: a new device (headers selrofen-user-hash, selrofen-transaction-id,
     * selrofen-accept-message-backup) waits here; the account's devices online get a DeviceAdd
     * packet. 404 for an unknown user.
     */
    fun pushDeviceUpgrade(request: RecordedRequest): MockResponse {
        val account = state.account(request.getHeader("selrofen-user-hash")) ?: return MockResponse().setResponseCode(404)
        val acceptBackup = request.getHeader("selrofen-accept-message-backup") == "1"
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                waitingDevices.getOrPut(account.usernameHash) { java.util.concurrent.CopyOnWriteArrayList() }.add(webSocket)
                val add = SwitchboardMessage.newBuilder().setDeviceAdd(
                    SwitchboardMessage.DeviceAdd.newBuilder().setHideRequest(false).setAcceptMessageBackup(acceptBackup)
                ).build()
                state.activeDevices(account).forEach { send(it, add) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                waitingDevices[account.usernameHash]?.remove(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                waitingDevices[account.usernameHash]?.remove(webSocket)
            }
        })
    }

    /**
     * pushNewDevice.php: hands the serialized DeviceToDevice frames (the root keys, then the
     * optional content backup) to the account's waiting new devices. False when none waits.
     */
    fun pushToNewDevices(sender: ServerState.DeviceRecord, devicePayload: ByteArray, messagePayload: ByteArray?): Boolean {
        val waiting = waitingDevices[sender.account.usernameHash]?.toList().orEmpty()
        waiting.forEach { socket ->
            socket.send(OkByteString.of(*devicePayload))
            messagePayload?.let { socket.send(OkByteString.of(*it)) }
        }
        return waiting.isNotEmpty()
    }

    /**
     * Asks the account's devices online to confirm a new device (DeviceAddVerification with the
     * code the new device is to be given), or, with [hide], to take the request down.
     */
    fun verifyDevice(account: ServerState.Account, code: String, hide: Boolean) {
        val verification = SwitchboardMessage.newBuilder().setDeviceVerification(
            SwitchboardMessage.DeviceAddVerification.newBuilder().setCode(code).setHideRequest(hide).setNewDeviceType(1)
        ).build()
        state.activeDevices(account).forEach { send(it, verification) }
    }

    /** Tells a suspended device so and closes its socket. */
    fun kick(device: ServerState.DeviceRecord, suspended: Boolean) {
        val code = if (suspended) SwitchboardMessage.KickUser.KickCode.DEVICE_SUSPENDED else SwitchboardMessage.KickUser.KickCode.AUTH_TOKEN_MISMATCH
        send(device, SwitchboardMessage.newBuilder().setKickUser(SwitchboardMessage.KickUser.newBuilder().setCode(code)).build())
        sockets.remove(device.appID)?.close(1000, "kicked")
    }

    /** Tells a deleted device so and closes its socket. */
    fun deleteDevice(device: ServerState.DeviceRecord) {
        send(device, SwitchboardMessage.newBuilder().setDeleteUser(SwitchboardMessage.DeleteUser.getDefaultInstance()).build())
        sockets.remove(device.appID)?.close(1000, "deleted")
    }

    /**
     * Drops every socket abruptly, as a lost connection does (no close handshake; the devices see the
     * failure and reconnect on their own): the streams under each websocket are closed.
     */
    fun dropAll() {
        sockets.values.forEach { socket ->
            try {
                val streams = socket.javaClass.getDeclaredField("streams").apply { isAccessible = true }.get(socket)
                // closing the socket's streams closes the connection under the websocket
                for (name in listOf("source", "sink")) {
                    (streams.javaClass.getField(name).get(streams) as java.io.Closeable).close()
                }
                (streams as java.io.Closeable).close()
            } catch (e: Exception) {
                socket.close(1001, "going away")
            }
        }
        sockets.clear()
    }

    private companion object {
        /** The control message type of a room leave (SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM). */
        const val LEAVE_ROOM_TYPE = 4003
    }

    fun closeAll() {
        sockets.values.forEach { it.close(1001, "shutdown") }
        sockets.clear()
        waitingDevices.values.flatten().forEach { it.close(1001, "shutdown") }
        waitingDevices.clear()
    }
}
