/*
 * Keeps one Switchboard websocket session for the active user: it builds the authenticated
 * request, opens and closes the socket, sends outgoing packets and reacts to each incoming packet
 * type. Connection and message events come from the Switchboard through RxSwitchboardDelegate and
 * are handled one at a time on a single-threaded Rx scheduler, but only once initialize has
 * subscribed to them. Packets that fail to send are queued and replayed on the next CONNECTED
 * event, when presence is also sent again. Incoming packets are dispatched by content case to
 * handlers that update conversation read state, notifications, session managers and sync progress.
 * Sync end marks the connection as synced and may schedule a delayed disconnect on the main-thread
 * handler, which connect, disconnect and download packets cancel.
 */
package com.selrofen.networking.websockets

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.util.Base64

import androidx.core.util.Pair

import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.DownloadType
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.networking.requests.GetContactBackupService
import com.lanbetro.networking.requests.NetworkManagementService
import com.lanbetro.repository.ConvoRepository
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenRestService
import com.selrofen.networking.interceptors.UserSuspensionMonitor
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.ContactBackup
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.ContactSync
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.ContentCase
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.DeleteUser
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.DeviceAdd
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.DeviceAddVerification
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.DeviceSync
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.DownloadMessage
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.KickUser
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.KickUser.KickCode
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.Logon
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.NetworkUpdate
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.Presence.Status
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage.SendMessageConfirmation
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.LogoutEvent
import com.selrofen.registration.SSOMigrationEvent
import com.selrofen.registration.SSOTokenExpirationEvent
import com.selrofen.repository.MessageRepository
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.session.SessionManager
import com.selrofen.switchboard.ConnectionStatus
import com.selrofen.switchboard.RandomBackoffRetry
import com.selrofen.switchboard.RxSwitchboardDelegate
import com.selrofen.switchboard.Switchboard
import com.selrofen.switchboard.SwitchboardEvent

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

import okhttp3.Headers
import okhttp3.Request

import timber.log.Timber

/**
 * Manages the Switchboard websocket connection and handles its incoming packets.
 */
class SwitchboardConnection(
    private val context: Context,
    cipher: SelrofenCipher,
    private val networkClient: NetworkClient,
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository,
    private val secureRoomManager: SecureRoomManager,
    private val sessionManager: SessionManager
) {

    /**
     * Header names and fixed header values used by generateRequest to build the websocket request.
     */
    companion object {
        private const val HEADER_TOKEN = "selrofen-auth-token"
        private const val HEADER_PUSH_TOKEN = "selrofen-push-token"
        private const val HEADER_APPID = "selrofen-appid"
        private const val HEADER_LEGACY_DOWNLOADS = "legacy-download"
        private const val HEADER_USERIDHASH = "selrofen-user"
        private const val HEADER_NETWORK_CODE = "selrofen-network-id"
        private const val HEADER_PLATFORM = "selrofen-platform"
        private const val HEADER_API_VERSION = "selrofen-api-version"
        private const val HEADER_CORRELATION_ID = "selrofen-correlation-id"
        private const val HEADER_LAST_MESSAGE_ID = "selrofen-last-msg-id"

        private const val HEADER_VALUE_PLATFORM = "Android"
        private const val HEADER_VALUE_API_VERSION = "2"
    }

    /**
     * Passes generateRequest as a function reference, so the request is built by the provider
     * whenever it needs one, reading the session and push token current at that moment.
     */
    private val connectionProvider = WebSocketConnectionProvider(networkClient, ::generateRequest)
    private val encryptionProvider = SelrofenEncryptionProvider(cipher, sessionManager)
    private val retryProvider = RandomBackoffRetry(25)

    val rxDelegate = RxSwitchboardDelegate()
    /**
     * The delegate is attached at construction, so connection and message events are published to
     * rxDelegate's streams, which initialize subscribes to.
     */
    private val switchboard = Switchboard(connectionProvider, encryptionProvider, retryProvider).apply {
        setDelegate(rxDelegate)
    }

    // Single-threaded scheduler used for all of the connection events
    private val scheduler: Scheduler = Schedulers.single()
    /**
     * Disposed and replaced on every initialize, so subscriptions from an earlier initialize never
     * deliver events twice.
     */
    private var connectionBag = CompositeDisposable()
    /**
     * Filled by sendPacket's write callback when a cacheable packet fails, and drained when the
     * next CONNECTED event arrives.
     */
    private val pendingMessages = ConcurrentLinkedQueue<SwitchboardMessage>()
    /**
     * Download-finished acknowledgements are pushed here by ackMessageDownloadFinished; as a
     * PublishSubject it drops anything emitted before initialize subscribes.
     */
    private val messageCompletionEvents = PublishSubject.create<Pair<SelrofenMessageInterface, Boolean>>()
    /**
     * Bound to the main looper, so the delayed disconnect and re-login runnables run on the main
     * thread.
     */
    private val handler = Handler(context.mainLooper)
    /**
     * Set to true only at the end of processSyncEndPacket and back to false on any connection
     * event other than CONNECTED; the getter is synchronized so callers on other threads see the
     * latest value.
     */
    var isSynced = false
        @Synchronized get
        private set
    /**
     * Stored by connect before switchboard.connect is called, so a request generated after that
     * carries the push token header.
     */
    private var pushToken: String = ""
    /**
     * Taken from the logon packet, reported in download progress events and reset to 0 at sync
     * end.
     */
    private var sessionPendingMessages: Long = 0

    /**
     * Read only in processSyncEndPacket; when false and the app is in the background, the
     * connection is closed two seconds after sync ends.
     */
    var allowBackgroundConnection = false

    var enableUserPresence = false
        set(value) {
            // The previous value is kept so a switch from true to false can be told apart from
            // setting false again.
            val prevValue = field
            field = value

            // Disable Presence if the user previously had it enabled
            if (prevValue && !value) {
                // sendActivityEvent drops the packet when not connected or when presence is turned
                // off in the config, so this can be a no-op.
                sendActivityEvent(Status.DISABLED)
            }

            // Enable active mode of Presence if user enables it in settings
            if (value) {
                // Runs on every assignment of true, including when the value was already true, so
                // ACTIVE may be sent repeatedly.
                sendActivityEvent(Status.ACTIVE)
            }
        }

    init {
        Timber.i("Creating SwitchboardConnection")
    }

    /**
     * Must run before connect for events to be handled: it tears down any live connection,
     * replaces the subscriptions and then initializes the connection provider last, once the
     * handlers are in place.
     */
    fun initialize() {
        Timber.i("Initializing")

        // Disconnect if still connected
        if (isConnected()) {
            Timber.e("Disconnecting before initializing switchboard connection")
            disconnect()
        }

        // Create fresh composite disposable
        connectionBag.dispose()
        connectionBag = CompositeDisposable()
        // All three streams are observed on the same single scheduler, so connection events,
        // message handlers and key rotation never run at the same time.
        connectionBag.addAll(
            // Handle incoming delegate event subjects
            rxDelegate.connectionEvents().subscribeOn(scheduler).observeOn(scheduler).subscribe({ this.onConnectionEvent(it) }, { e ->
                SelrofenBugReporter.report(e, Severity.ERROR)
            }),
            rxDelegate.messageEvents().subscribeOn(scheduler).observeOn(scheduler).subscribe({ this.onMessageEvent(it) }, { e ->
                SelrofenBugReporter.report(e, Severity.ERROR)
            }),

            // Setup the buffer for message ack events
            messageCompletionEvents.subscribeOn(scheduler).observeOn(scheduler)
                .buffer(2, TimeUnit.SECONDS, 10)
                .subscribe({ onMessageCompletionEvent(it) }, { e ->
                    SelrofenBugReporter.report(e, Severity.ERROR)
                })
        )

        connectionProvider.initialize()
    }

    /**
     * Throws IllegalStateException when no session is active or the session has an empty
     * switchboard auth token, so a logged-out user cannot open a socket.
     */
    @Throws(IllegalStateException::class)
    private fun generateRequest(): Request {
        val session = sessionManager.activeSession ?: throw IllegalStateException("Unable to connect while logged out")
        if (session.switchboardAuthToken.isEmpty()) throw IllegalStateException("Unable to connect without auth token")

        // The base URL and path are joined directly with no separator added, so the base URL must
        // already end in the form the path expects.
        val channelUrl = "${networkClient.config.server.baseURL}${SelrofenRestService.SWITCHBOARD.path}"
        Timber.d("Generated new request for $channelUrl")
        val headerBuilder = Headers.Builder().apply {
            // Switchboard version header
            add(HEADER_PLATFORM, HEADER_VALUE_PLATFORM)
            add(HEADER_API_VERSION, HEADER_VALUE_API_VERSION)

            // Switchboard legacy download header
            add(HEADER_LEGACY_DOWNLOADS, false.toString())
            // The correlation id header is the session ID, so each session gets its own
            // correlation value.
            add(HEADER_USERIDHASH, session.usernameHash)

            // Application ID header
            add(HEADER_APPID, session.appID)

            // Correlation id header
            add(HEADER_CORRELATION_ID, session.sessionID.toString())

            // Authentication token header
            add(HEADER_TOKEN, session.switchboardAuthToken)

            // Last message id header
            add(HEADER_LAST_MESSAGE_ID, session.account.downloadMSN.toString())

            // Push token header (only if non-empty)
            if (pushToken.isNotEmpty()) add(HEADER_PUSH_TOKEN, pushToken)

            // Network ID header (only if non-empty)
            if (session.settings.networkID.length > 0) add(HEADER_NETWORK_CODE, session.settings.networkID)
        }
        val headers = headerBuilder.build()
        return Request.Builder().url(channelUrl).headers(headers).build()
    }

    @Synchronized
    fun isConnected() = switchboard.isConnected()

    /**
     * Returns early when already connected, so a second call does not change the stored push
     * token.
     */
    @Synchronized
    fun connect(pushToken: String) {
        if (isConnected()) {
            Timber.e("Skipping Switchboard login because we're already connected")
            return
        }
        this.pushToken = pushToken
        // Cancels a disconnect scheduled after a background sync so it cannot close the connection
        // being opened.
        handler.removeCallbacks(disconnectRunnable)
        Timber.i("Connecting to Switchboard")
        switchboard.connect()
    }

    @Synchronized
    fun disconnect() {
        Timber.i("Disconnecting from Switchboard")
        // Also cancels a pending delayed disconnect, since the connection is closed right away.
        handler.removeCallbacks(disconnectRunnable)
        switchboard.disconnect()
    }

    @Synchronized
    fun sendReadEvent(vGroupID: String, messageReadTime: Long, messageSeconds: Long, messageUsec: Long) {
        Timber.i("Sending read event to switchboard")
        Timber.i("VGroupID: $vGroupID, readTime: $messageReadTime, messageSeconds: $messageSeconds, usec: $messageUsec")
        val messageBuilder = SwitchboardMessage.newBuilder()
        val deviceSyncBuilder = SwitchboardMessage.DeviceSync.newBuilder()
        val vgroupBuilder = SwitchboardMessage.Vgroup.newBuilder().apply {
            setVgroupId(vGroupID)
            setReadTime(messageReadTime)
            setSecs(messageSeconds)
            setMicroSecs(messageUsec)
        }

        deviceSyncBuilder.addVgroup(vgroupBuilder)
        val convoEntries = convoRepository.cache
        // Sums unread counts across every cached conversation; for example caches with 3 and 2
        // unread give 5.
        deviceSyncBuilder.setUnreadMessageCount(convoEntries.sumBy { it.unreadMessageCount })
        Timber.i("Setting unread count to ${deviceSyncBuilder.unreadMessageCount}")

        messageBuilder.setDeviceSync(deviceSyncBuilder)
        val packet = messageBuilder.build()
        // Sent with caching on, so a read event that fails is kept and replayed on reconnect.
        sendPacket(packet)
    }

    @Synchronized
    fun sendActivityEvent(status: Status) {

        if (!isConnected()) {
            Timber.e("Ignoring Presence event ${status.name}, not connected to Switchboard")
            return
        }
        if (!SelrofenConfig.isPresenceEnabled) {
            Timber.e("Ignoring Presence event ${status.name}, admin has Presence turned off")
            return
        }

        val msgSwitchboardPresence =
            SwitchboardMessage.Presence.newBuilder()
                .setStatus(status)
                .build()

        val packet =
            SwitchboardMessage.newBuilder()
                .setPresence(msgSwitchboardPresence)
                .build()

        Timber.i("Sending Presence activity packet: $status")

        // Caching is off, so a presence packet that fails is dropped instead of replayed; the
        // CONNECTED handler sends a fresh status on reconnect anyway.
        sendPacket(packet, false)
    }

    /**
     * Queues the acknowledgement for the buffered stream set up in initialize, where batches of
     * acknowledgements drive key rotation.
     */
    fun ackMessageDownloadFinished(message: SelrofenMessageInterface, success: Boolean) {
        messageCompletionEvents.onNext(Pair(message, success))
    }

    /**
     * Returns the result of switchboard.write, or false if the write throws; the callback adds the
     * packet to pendingMessages only when it reports failure and cachePacket is true.
     */
    fun sendPacket(packet: SwitchboardMessage, cachePacket: Boolean = true): Boolean {

        Timber.d("Sending Switchboard packet: ${packet.contentCase.name}")
        try {
            return switchboard.write(packet) { success ->
                if (!success && cachePacket) {
                    Timber.i("Unable to send ${packet.contentCase.name} packet, caching until next reconnect")
                    pendingMessages.add(packet)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return false
    }

    //
    // Event handlers
    //

    private val disconnectRunnable = Runnable {
        // Posted with a delay at sync end and removed by connect, disconnect and download packets.
        disconnect()
    }

    /**
     * On CONNECTED, sends presence first and then replays queued packets; any other status clears
     * isSynced.
     */
    private fun onConnectionEvent(event: SwitchboardEvent.Connection) {
        Timber.i("Got switchboard connection event: %s", event.connectionStatus.name)
        if (event.connectionStatus == ConnectionStatus.CONNECTED) {
            // Send initial device activity packet
            Timber.d("Sending updated Activity packet")

            // Presence follows the app state: INACTIVE in the background, ACTIVE in the
            // foreground, and DISABLED when the user has presence off.
            if (enableUserPresence) {
                val isBackground = sessionManager.isBackground
                if (isBackground) {
                    sendActivityEvent(Status.INACTIVE)
                } else if (!isBackground) {
                    sendActivityEvent(Status.ACTIVE)
                }
            } else {
                sendActivityEvent(Status.DISABLED)
            }

            // Send any pending packets
            Timber.d("Checking for pending packets to send")
            // Each packet is resent with caching off, so a packet that fails again is dropped
            // instead of being requeued, and the loop always ends.
            while (pendingMessages.isNotEmpty()) {
                sendPacket(pendingMessages.poll(), false)
            }
        } else {
            // Set synced state to false if the SDK is disconnected
            Timber.i("Setting Switchboard synced state to false")
            isSynced = false
        }
    }

    /**
     * Each handled case returns from its branch, so only content cases without a handler reach the
     * ignore log below.
     */
    private fun onMessageEvent(event: SwitchboardEvent.Message) {
        val message = event.message
        Timber.i("Got switchboard message: %s", message.contentCase.name)
        when (message.contentCase) {
            ContentCase.LOGON -> return processLogonPacket(message.logon)
            ContentCase.CONTACT_SYNC -> return processContactSyncPacket(message.contactSync)
            ContentCase.CONTACT_BACKUP -> return processContactBackupPacket(message.contactBackup)
            ContentCase.DEVICE_SYNC -> return processDeviceSyncPacket(message.deviceSync)
            ContentCase.KICK_USER -> return processKickUserPacket(message.kickUser)
            ContentCase.DELETE_USER -> return processDeleteUserPacket(message.deleteUser)
            ContentCase.NEW_SETTINGS -> return processNewSettingsPacket(message.newSettings)
            ContentCase.NETWORK_UPDATE -> return processNetworkUpdatePacket(message.networkUpdate)
            ContentCase.DOWNLOAD_MESSAGE -> return processDownloadMessagePacket(message.downloadMessage)
            ContentCase.ALERT -> return processAlertPacket(message.getAlert())
            ContentCase.SYNC_END -> return processSyncEndPacket(message.getSyncEnd())
            ContentCase.DEVICE_ADD -> return processDeviceAddPacket(message.getDeviceAdd())
            ContentCase.DEVICE_VERIFICATION -> return processDeviceVerificationPacket(message.getDeviceVerification())
            ContentCase.SEND_CONFIRMATION -> return processSendConfirmationPacket(message.getSendConfirmation())
            else -> {}
        }
        Timber.d("Ignoring packet: ${message.contentCase}")
    }

    /**
     * A failed logon response closes the connection; on success the download details are cleared
     * before the logon is passed on, and a sticky sync-started event carries the pending count
     * when the packet has one.
     */
    private fun processLogonPacket(logon: Logon) {
        if (!logon.response) {
            Timber.e("Disconnecting because of failed login")
            disconnect()
            return
        }

        // Clear the Message Download Manager
        sessionManager.activeSession?.messageDownloadManager?.clearMessageDownloadDetails()
        // Pass the logon packet to the Message Upload Manager
        sessionManager.activeSession?.messageUploadManager?.onReceiveLogonPacket(logon)
        // Set the pending messages count
        if (logon.hasPendingMessagesCount()) {
            sessionPendingMessages = logon.pendingMessagesCount
            SelrofenCore.postStickyEvent(SyncEvent(true, sessionPendingMessages))
        }
    }

    private fun processContactSyncPacket(contactSync: ContactSync) {
        // Contact sync packets are not handled
    }

    /**
     * Starts a contact backup fetch with fixed arguments; the packet's contents are not read.
     */
    private fun processContactBackupPacket(contactBackup: ContactBackup) {
        // Logic for handling contact backup packet
        GetContactBackupService.getContactBackup(context, -1, true, true)
    }

    /**
     * Reconciles read state from another device for each conversation in the packet that is in the
     * local cache; conversations not in the cache are skipped.
     */
    private fun processDeviceSyncPacket(deviceSync: DeviceSync) {
        for (vgroup in deviceSync.vgroupList) {
            val convoRecord = convoRepository[vgroup.vgroupId]
            if (convoRecord != null) {
                val longReadTimestamp = vgroup.readTime
                // Timestamps are compared in microseconds; for example secs = 100 and microSecs =
                // 250 give a message timestamp of 100000250.
                val readTimestamp = TimeUnit.SECONDS.toMicros(longReadTimestamp)
                val messageTimestamp =
                    TimeUnit.SECONDS.toMicros(vgroup.secs) + vgroup.microSecs
                val lastMessageReadTimestamp = convoRecord.lastMessageReadTimestamp
                val lastConvoReadTimestamp = convoRecord.lastConvoReadTimestamp
                val updateDatabase: Boolean
                // When the incoming message time is older than the stored one, the stored state is
                // sent back instead of applied; the method returns here, leaving the rest of this
                // packet unprocessed.
                if (messageTimestamp < lastMessageReadTimestamp) {
                    // If the messageTimestamp is older, send an updated packet
                    Timber.i("Sending updated read sync packet for ${convoRecord.vGroupID} because messageTimestamp is older")
                    sendReadEvent(
                        convoRecord.vGroupID,
                        TimeUnit.MICROSECONDS.toSeconds(lastConvoReadTimestamp),
                        TimeUnit.MICROSECONDS.toSeconds(lastMessageReadTimestamp),
                        lastMessageReadTimestamp % 1000000
                    )
                    return
                } else if (messageTimestamp > lastMessageReadTimestamp) {
                    // If the messageTimestamp is newer, update both timestamps in the cache
                    Timber.d("Updating both convo timestamps")
                    convoRecord.lastMessageReadTimestamp = messageTimestamp
                    convoRecord.lastConvoReadTimestamp = readTimestamp
                    updateDatabase = true
                } else {
                    // With equal message times, only the conversation read time is changed, and
                    // only when the incoming read time is earlier than the stored one.
                    updateDatabase = readTimestamp < lastConvoReadTimestamp
                    if (updateDatabase) {
                        // If the read timestamp is older than the stored one, update it here
                        Timber.d("Updating convo read timestamp")
                        convoRecord.lastConvoReadTimestamp = readTimestamp
                    }
                }

                // Update the database if necessary
                if (updateDatabase) {
                    Timber.d("Marking messages as read")
                    // The query blocks the single event thread until the messages are marked read;
                    // the returned count is used below to lower the unread counter.
                    val count = messageRepository
                        .markAllMessagesRead(convoRecord.vGroupID, longReadTimestamp, vgroup.secs, vgroup.microSecs)
                        .blockingGet()
                    // Mention counts are queried again only when the conversation currently shows
                    // unread mentions.
                    if (convoRecord.unreadMentionMessageCount > 0) {
                        val mentionCount = messageRepository
                            .getMentionMessagesCount(convoRecord.vGroupID, true)
                            .blockingGet()
                        Timber.d("Updating convo unread mention message count: $mentionCount")
                        convoRecord.unreadMentionMessageCount = mentionCount
                    }
                    if (convoRecord.unreadMessageCount > 0) {
                        Timber.d("Updating convo unread message count")
                        // Lowered by the number of messages just marked read; for example 5 unread
                        // with 3 marked leaves 2.
                        convoRecord.unreadMessageCount = convoRecord.unreadMessageCount - count
                    }
                    convoRecord.refreshLastUserVisibleMessage()
                    convoRepository.add(convoRecord)

                    val notificationManager = SelrofenCore.getNotificationManager()
                    // Cancels this conversation's new-message notifications up to the synced
                    // message time, then posts an event naming the conversation.
                    notificationManager.cancelNewMessages(convoRecord, messageTimestamp)
                    SelrofenCore.postEvent(DeviceSyncEvent(convoRecord.vGroupID))
                }
            }
        }

        // Compute total unread message count for all convos
        var totalCount = 0
        // Recomputed from the whole cache after processing, so the badge reflects every
        // conversation, not just those in this packet.
        for (convoEntry in convoRepository.cache) {
            totalCount += convoEntry.unreadMessageCount.toInt()
        }
        val notificationManager = SelrofenCore.getNotificationManager()
        // A non-zero total updates the unread count shown in notifications; zero cancels every
        // new-message notification.
        if (totalCount != 0) {
            notificationManager.updateMessageUnreadCount(totalCount)
        } else {
            // Update unread count in notifications and cancel old notifications
            Timber.i("Cancelling new messages because unread count is 0")
            notificationManager.cancelNewMessages()
        }
    }

    /**
     * Maps the kick code to an event, posts it and shows a notification, then closes the
     * connection; any code not listed yields a default suspension event.
     */
    private fun processKickUserPacket(kickUser: KickUser) {
        // Logic for handling kick user packet
        val event = when (kickUser.code) {
            KickCode.OIDC_LOGIN_FAILED -> SSOTokenExpirationEvent()
            KickCode.OIDC_NEED_MIGRATE -> SSOMigrationEvent()
            KickCode.USER_SUSPENDED -> UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.USER_SUSPENDED)
            KickCode.DEVICE_SUSPENDED -> UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.DEVICE_SUSPENDED)
            KickCode.PASSWORD_CHANGED -> UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.CHANGE_PASSWORD)
            KickCode.AUTH_TOKEN_MISMATCH -> LogoutEvent()
            else -> UserSuspensionMonitor.Event()
        }
        SelrofenCore.postEvent(event)
        SelrofenCore.getNotificationManager().notify(event)
        disconnect()
    }

    private fun processDeleteUserPacket(deleteUser: DeleteUser) {
        // Posts a device-deleted suspension event and closes the connection without reading the
        // packet's fields.
        SelrofenCore.postEvent(UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.DEVICE_DELETED, true))
        disconnect()
    }

    private fun processNewSettingsPacket(settings: SwitchboardMessage.NewSettings) {
        // Logic for handling new settings packet
        val newSettings = String(Base64.decode(settings.settings, Base64.DEFAULT), Charsets.UTF_8)
        // A re-login is scheduled only when the decoded settings are non-empty and
        // updateNetworkPermissions reports true.
        if (!TextUtils.isEmpty(newSettings) && sessionManager.updateNetworkPermissions(newSettings, false)) {
            // Picks a whole number of seconds from 0 to 30 inclusive; for example 12 gives a delay
            // of 12000 ms.
            val delay = TimeUnit.SECONDS.toMillis((0..30L).random())
            Timber.i("New network permissions from Switchboard received, waiting $delay ms until login")
            handler.postDelayed(loginRunnable, delay)
        }
    }

    /**
     * Runs a login with default LoginDetails; the result of the subscription is not observed.
     */
    private val loginRunnable = Runnable {
        Timber.i("Logging in again after receiving new network permissions from Switchboard")
        SelrofenCore.coreContext.loginManager.login(LoginDetails()).subscribe()
    }

    /**
     * Triggers a network info refresh; the packet's fields are not read.
     */
    private fun processNetworkUpdatePacket(networkUpdate: NetworkUpdate) {
        // Logic for handling network update packet
        // Trigger a refresh of the network info
        NetworkManagementService.refreshNetworkInfo(context)
    }

    private fun processDownloadMessagePacket(downloadMessage: DownloadMessage) {
        // Cancels any pending background disconnect so a download in progress is not cut off.
        handler.removeCallbacks(disconnectRunnable)

        // Messages are downloaded here only in SYNCHRONOUS download mode; other modes only cancel
        // the pending disconnect.
        when (SelrofenCore.downloadType) {
            DownloadType.SYNCHRONOUS -> {
                // Download the message
                sessionManager.activeSession?.messageDownloadManager?.downloadMessage(downloadMessage)
                sessionManager.activeSession?.messageDownloadManager?.let { messageDownloadManager ->
                    val messageDownloadDetail = messageDownloadManager.messageDownloadDetails
                    // Posts a sticky progress event with the pending count from logon and the
                    // download manager's running totals.
                    SelrofenCore.postStickyEvent(
                        SyncEvent(
                            true, sessionPendingMessages,
                            messageDownloadDetail.messagesDownloaded, messageDownloadDetail.averageDownloadTime
                        )
                    )
                }
            }
            else -> {}
        }
    }

    private fun processAlertPacket(alert: SwitchboardMessage.Alert) {
        val notificationManager = SelrofenCore.getNotificationManager()
        notificationManager.notifyServerMessage(alert.text)
    }

    /**
     * Order matters: keys are cleaned up and rotated first, then a background disconnect may be
     * scheduled, sync progress is reset, calls and room recovery are processed, and isSynced
     * becomes true only after all of this.
     */
    private fun processSyncEndPacket(syncEnd: SwitchboardMessage.SyncEnd) {
        // Logic for handling sync end packet
        if (SelrofenCore.useUpdatedKeyPairLogic) {
            val session = sessionManager.activeSession!!
            val keyPairFactory = session.keyPairFactory

            Timber.i("Deleting expired keys")
            keyPairFactory.deleteExpiredKeys()
            Timber.i("Rotating KeyPairs")
            keyPairFactory.rotateKeyPairs(0)
        }

        if (sessionManager.isBackground && !this.allowBackgroundConnection) {
            // In the background without permission to stay connected, the socket closes after two
            // seconds unless connect, disconnect or a download packet cancels it first.
            handler.postDelayed(disconnectRunnable, TimeUnit.SECONDS.toMillis(2))
        }

        sessionPendingMessages = 0
        // A sticky event with false marks the end of the sync, so later subscribers still see it.
        SelrofenCore.postStickyEvent(SyncEvent(false))

        sessionManager.activeSession?.callManager?.updateConvoCallStates()
        secureRoomManager.processRoomRecoveryRequestQueue()
        isSynced = true
    }

    private fun processDeviceAddPacket(deviceAdd: DeviceAdd) {
        // The first flag is the inverse of the packet's hideRequest flag.
        SelrofenCore.getNotificationManager().notify(DeviceAddEvent(!deviceAdd.hideRequest, deviceAdd.acceptMessageBackup))
    }

    private fun processDeviceVerificationPacket(deviceVerification: DeviceAddVerification) {
        // Passes the verification code, hide flag and new device type on to the notification
        // manager as they are.
        SelrofenCore.getNotificationManager().notify(
            AtoEvent(
                deviceVerification.code,
                deviceVerification.hideRequest,
                deviceVerification.newDeviceType
            )
        )
    }

    private fun processSendConfirmationPacket(sendMessageConfirmation: SendMessageConfirmation) {
        sessionManager.activeSession?.messageUploadManager?.onReceiveSendConfirmationPacket(sendMessageConfirmation)
    }

    /**
     * Rotates as many key pairs as there are acknowledgements in the batch; for example 25
     * acknowledgements arriving quickly give batches of 10, 10 and 5, so three rotation calls.
     * Empty batches and logged-out states are skipped.
     */
    private fun onMessageCompletionEvent(event: List<Pair<SelrofenMessageInterface, Boolean>>) {

        // Only rotate keys if a user is logged in
        if (sessionManager.isLoggedIn() && event.isNotEmpty()) {
            Timber.d("Rotating keys: %d", event.size)
            sessionManager.activeSession?.keyPairFactory?.rotateKeyPairs(event.size)
        }
    }
}
