/*
 * Runs one call session over a PopcornNetwork instance, from joining a room to releasing every
 * resource at the end. connect configures and opens the network object. onConnectionEstablished
 * sends a ConnectionRequest, and the incoming protocol packets, monitor events and media callbacks
 * then create participants, publish and subscribe streams, and track mute, hold and active-speaker
 * flags. All observable status lives in `state`, whose setter forwards every assignment to the
 * listener and to stateUpdates, so `state = state` is how in-place participant changes get
 * published. Most work is posted to a private HandlerThread. Teardown goes through
 * onConnectionClosed, which either reconnects or reports disconnect or failure and then drops the
 * listener.
 */
package com.selrofen.calling.connection

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.protobuf.ByteString
import com.quavaria.spin.api.popcorn.NPLMonitorEvent
import com.quavaria.spin.api.popcorn.NetChannels
import com.quavaria.spin.api.popcorn.PopcornEncryptionHelper
import com.quavaria.spin.api.popcorn.PopcornNetwork
import com.quavaria.spin.api.popcorn.SpinPopcornNetwork
import com.quavaria.spin.api.popcorn.listeners.PopcornAudioListener
import com.quavaria.spin.api.popcorn.listeners.PopcornConnectionListener
import com.quavaria.spin.api.popcorn.listeners.PopcornMonitorEventListener
import com.quavaria.spin.api.popcorn.listeners.PopcornPacketListener
import com.quavaria.spin.api.popcorn.listeners.PopcornVideoListener
import com.quavaria.spin.api.popcorn.protocol.Protocol
import com.quavaria.spin.api.popcorn.protocol.Protocol.AddToCallNotification
import com.quavaria.spin.api.popcorn.protocol.Protocol.ByeMessage
import com.quavaria.spin.api.popcorn.protocol.Protocol.ConnectionResponse
import com.quavaria.spin.api.popcorn.protocol.Protocol.ConnectionStatus
import com.quavaria.spin.api.popcorn.protocol.Protocol.ConnectionStatusRequest
import com.quavaria.spin.api.popcorn.protocol.Protocol.EndCall
import com.quavaria.spin.api.popcorn.protocol.Protocol.HostCommand
import com.quavaria.spin.api.popcorn.protocol.Protocol.HostCommandId
import com.quavaria.spin.api.popcorn.protocol.Protocol.MessageType
import com.quavaria.spin.api.popcorn.protocol.Protocol.StreamPublished
import com.quavaria.spin.api.popcorn.protocol.Protocol.StreamType
import com.quavaria.spin.api.popcorn.protocol.Protocol.StreamUnpublished
import com.quavaria.spin.api.popcorn.protocol.Protocol.SubscribeCommand
import com.quavaria.spin.api.popcorn.protocol.Protocol.UnsubscribeCommand
import com.quavaria.spin.api.popcorn.protocol.Protocol.UserList
import com.quavaria.spin.api.popcorn.protocol.Protocol.UserOnHold
import com.quavaria.spin.api.popcorn.protocol.Protocol.UserStatus
import com.selrofen.calling.CallError
import com.selrofen.calling.Utils
import com.selrofen.calling.TAG
import com.selrofen.calling.isChromeOS
import com.selrofen.calling.VERBOSE_LOGGING
import com.selrofen.calling.sanitizeStreamID
import com.selrofen.calling.toCallError
import com.selrofen.calling.media.audio.AECType
import com.selrofen.calling.media.audio.AudioFormat
import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.media.audio.AudioNotifier
import com.selrofen.calling.media.audio.AudioPlayer
import com.selrofen.calling.media.audio.AudioSource
import com.selrofen.calling.media.audio.AudioStreamer
import com.selrofen.calling.media.audio.MicAudioSource
import com.selrofen.calling.media.video.CameraVideoSource
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.calling.media.video.VideoPlayer
import com.selrofen.calling.media.video.VideoStreamer
import com.selrofen.calling.participant.Participant
import com.selrofen.calling.participant.PopcornParticipant
import com.selrofen.calling.participant.SelfPopcornParticipant
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * The same instance is registered as every network, media and visibility listener and is passed
 * into the streamers and players it creates, so all callbacks land back in this class. callHost is
 * parsed into roomAddress, which is the destination of every outgoing packet. encryptPtr and
 * decryptPtr are passed unchanged to hubSetEncryptionRefs. startWithAudio and startWithVideo are
 * read only when the self participant joins. isAudioOnly and initiator only seed the initial
 * state.
 */
class PopcornCall(
    private val context: Context,
    private val audioManager: AudioManager,
    private val audioFormat: AudioFormat,
    private val aecType: AECType,
    private var callStatusListener: CallStatusListener?,
    private val callEventID: String,
    initiator: String,
    private val isHost: Boolean,
    private val callHost: String,
    private val callHostV6: String,
    private val callCertificates: List<String>,
    isAudioOnly: Boolean,
    private val userID: String,
    private val encryptedUsername: ByteArray,
    private val networkCode: String,
    private val sendMetadata: Boolean,
    private val useOpenGL: Boolean,
    private val showFPS: Boolean,
    private val enableVideoStats: Boolean,
    private val enableBandwidthLogging: Boolean,
    private val enableSquareCroppedVideo: Boolean,
    private val videoBackgroundColor: Int,
    private var startWithAudio: Boolean,
    private var startWithVideo: Boolean,
    private val enableParticipantLeaveNotification: Boolean,
    private val enableHostSpeakerPhone: Boolean,
    private val useProxy: Boolean,
    private val proxyPort: Int,
    private val useProxyUDP: Boolean,
    private val useTCPCalling: Boolean,
    private val encryptionHelper: PopcornEncryptionHelper,
    private val encryptPtr: Long,
    private val decryptPtr: Long
) : Call,
    PopcornConnectionListener, PopcornPacketListener, PopcornMonitorEventListener, PopcornAudioListener, PopcornVideoListener, AudioStreamer.Callback, AudioPlayer.Callback,
    VideoStreamer.Callback, IVideoPlayer.VideoVisibilityListener {

    // Used only to compare thread IDs, so callbacks can log an error when they run on the UI
    // thread; the check never changes control flow.
    private val mainLooper = Looper.getMainLooper()

    // Started in init and quit in onConnectionClosed or in the early-disconnect branch of connect;
    // after that it is null.
    private var taskHandlerThread: HandlerThread? = null
    // Once teardown nulls this handler, every `taskHandler?.post` silently does nothing. The
    // `taskHandler!!` in onConnectionClosed instead requires the handler to still exist when the
    // connection closes.
    private var taskHandler: Handler? = null

    // Reassigned to a fresh SpinPopcornNetwork on every connect, including reconnects, so anything
    // stored on the previous instance is gone. disconnect checks isInitialized to tell whether
    // connect has run yet.
    internal lateinit var popcorn: PopcornNetwork

    // Its toString() is the address for every sendTo and for closeConnection, and its host name
    // becomes the host of hubAddress.
    private var roomAddress = Utils.parseInetSocketAddress(callHost)
    // Assigned only when a ConnectionResponse is ACCEPTED, so stream publishing and stream-ID
    // building must not run before that. Because the property is lateinit, reading it earlier
    // throws.
    private lateinit var hubAddress: InetSocketAddress
    // Recreated as a new MicAudioSource on each connect. It is asked whether the device has
    // built-in echo cancellation and is later handed to the self participant's AudioStreamer.
    private lateinit var audioSource: AudioSource
    // Created together with the self participant when enableParticipantLeaveNotification is set.
    // It is played on each remote leave and released only on a final, non-reconnecting close.
    private var participantLeaveNotifier: AudioNotifier? = null

    // Keys are the first six characters of a full user ID and values are the full ID; for example
    // "abcdef1234" is stored under "abcdef". Filled on join and read by
    // processConnectionStatusPacket, whose entries carry only the short form.
    private val userIDMap: MutableMap<String, String> = HashMap()
    // User IDs whose ActiveSpeaker monitor events are honoured. Entries are added only in
    // processUserStatusJoinPacket, once the self participant is known.
    private val availableSpeakers = ArrayList<String>()
    // Pending delayed remote-video pause or resume per user. Storing the Disposable lets a newer
    // visibility change cancel the older one before it fires.
    private val videoMuteMap: MutableMap<String, Disposable> = HashMap()

    // Set together with failureErrorMessage from a REJECTED response. The message, not the code,
    // decides the CallError reported by onCallFailed.
    private var failureErrorCode: Int? = null
    private var failureErrorMessage: String? = null
    // Set to true only when a disconnect is flagged as ended externally, by an incoming END_CALL
    // or by endCall; it is never set back to false. It is passed to onCallDisconnected.
    private var callWasEnded = false
    // Set by endCall before anything is sent, and reported through onCallDisconnected.
    private var endedBySelf = false
    // Stored by disconnect so that onConnectionClosed can later decide whether the network object
    // is destroyed before or after the listener is told the call ended.
    private var quickDisconnect = false
    // Set when disconnect runs before popcorn exists. connect checks it first and tears down
    // without connecting, and an ACCEPTED response also checks it and immediately disconnects.
    private var disconnectedEarly = false
    // Carries the CallError of the most recent disconnect request, for example a bye reason, so
    // that onConnectionClosed can report it; it is not used on the failure path.
    private var disconnectError = CallError.NO_ERROR

    // A single stored instance is needed because abandonAudioFocus only releases focus held by the
    // same listener object that was passed to requestAudioFocus.
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange -> onAudioFocusChanged(focusChange) }

    // A BehaviorProcessor created with no initial value, so subscribers receive nothing until the
    // first assignment to state and afterwards get the latest value immediately.
    override val stateUpdates = BehaviorProcessor.create<CallState>()

    // Starts as CONNECTING with the constructor values. Participants and audio mode are filled in
    // later by copy() calls or by in-place mutation.
    override var state = CallState(
        status = CallStatus.CONNECTING,
        audioOnlyMode = isAudioOnly,
        isHost = isHost,
        initiator = initiator,
        eventID = callEventID,
        userID = userID,
        host = callHost,
        hostV6 = callHostV6
    )
        // Every assignment is reported as a (new, old) pair and then emitted, even when nothing
        // changed. For `state = state` both arguments are the same object, so listeners cannot
        // diff them and must read the current participant fields.
        private set(newState) {
            val oldState = field
            field = newState
            callStatusListener?.onCallStateUpdated(field, oldState)
            stateUpdates.onNext(field)
        }

    // The task thread has to exist before connect, because connect posts setAudioMode and later
    // steps post their work to this handler.
    init {
        Timber.d("Initializing new call with eventID $callEventID and host $callHost")
        taskHandlerThread = HandlerThread(TAG).apply { start() }
        taskHandler = Handler(taskHandlerThread!!.looper)
    }

    // Returns immediately and runs the blocking setup on an RxJava io thread. subscribe() has no
    // error callback, so an exception thrown by connect(false) goes to RxJava's global error
    // handler instead of reaching the caller.
    override fun connect() {
        Completable
            .fromRunnable { connect(false) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    // Shared by the first connect and by reconnects, which onConnectionClosed posts to the task
    // thread. The order is: build and configure a new network object, register this class as its
    // listener, publish CONNECTING or RECONNECTING, choose initial audio routing on a first
    // connect only, then block in establishConnection.
    private fun connect(isReconnecting: Boolean) {
        // Scenario where SDK consumer called disconnect before connect
        if (disconnectedEarly) {
            Timber.w("Call was already disconnected before we could connect!")

            // Mirrors the final branch of onConnectionClosed: pending tasks are dropped, focus is
            // released and the thread is stopped. popcorn was never created, so the listener hears
            // onCallDisconnected directly and is then cleared.
            taskHandler?.removeCallbacksAndMessages(null)
            releaseAudioFocus()
            taskHandlerThread?.quitSafely()

            taskHandler = null
            taskHandlerThread = null
            callStatusListener?.onCallDisconnected(this, disconnectError, endedBySelf, callWasEnded)
            callStatusListener = null
            return
        }

        // Only logs; the method still runs on whatever thread called it.
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (!isReconnecting) {
            Timber.i("Connecting to call")
        } else {
            Timber.i("Reconnecting to call")
        }

        // A fresh audio source and network object are made each time. On a reconnect the previous
        // network object has already been destroyed by releasePopcorn in the posted teardown task.
        audioSource = MicAudioSource()
        popcorn = SpinPopcornNetwork()
        popcorn.enableLog(true)
        // The native encryption references and the helper are installed and encryption is switched
        // on before any connection is made, so the whole session uses them.
        popcorn.hubSetEncryptionRefs(encryptPtr, decryptPtr)
        popcorn.hubEnableEncryption(true)
        popcorn.setEncryptionHelper(encryptionHelper)
        popcorn.setUserId(userID)
        // Command-line properties act as named switches whose values are null or empty. Three of
        // them are added only when the matching constructor flag or VERBOSE_LOGGING is true.
        popcorn.setCommandLineProperty("disable-scrambling", null)
        if (enableVideoStats) {
            Timber.i("Enabling outgoing video stats")
            popcorn.setCommandLineProperty("videoOverlayStat", null)
        }
        if (enableBandwidthLogging) {
            Timber.i("Enabling bandwidth logging")
            popcorn.setCommandLineProperty("bw-log", null)
        }
        if (VERBOSE_LOGGING) {
            Timber.i("Enabling non-production logging")
            popcorn.setCommandLineProperty("nonProduction", null)
        }

        // There are three transport cases. With a proxy, the fallback protocol is SOCKS over UDP
        // or TCP, it is forced as the only path, and it uses proxyPort. With TCP calling, TLS is
        // forced as the only path. Otherwise TLS is only set as the fallback protocol and
        // useFallbackOnly is not set.
        if (useProxy) {
            Timber.i("Using proxy to connect to calls. Using UDP: $useProxyUDP")
            if (useProxyUDP) {
                popcorn.setPortProperty("fallbackProtocol", "socks_udp")
            } else {
                popcorn.setPortProperty("fallbackProtocol", "socks")
            }
            popcorn.setPortProperty("useFallbackOnly", "1")
            popcorn.setPortProperty("fallbackProxyPort", proxyPort.toString())
        } else if (useTCPCalling) {
            Timber.i("Using TCP to connect to calls")
            popcorn.setPortProperty("fallbackProtocol", "tls")
            popcorn.setPortProperty("useFallbackOnly", "1")
        } else {
            popcorn.setPortProperty("fallbackProtocol", "tls")
        }

        // With DEFAULT, a software canceller is added only when the mic source reports no built-in
        // echo cancellation: AEC on ChromeOS and AECM elsewhere. OS adds nothing. AEC and AECM add
        // their switch even if the device has its own canceller.
        when (aecType) {
            AECType.DEFAULT -> {
                if (!audioSource.hasEchoCancellation()) {
                    Timber.w("Device does not have built in AEC. isBlacklisted: ${AudioSource.isAECBlacklisted()}")
                    if (context.isChromeOS()) {
                        Timber.i("Enabling AEC as fallback")
                        popcorn.setCommandLineProperty("enableAec", "")
                    } else {
                        Timber.i("Enabling AECM as fallback")
                        popcorn.setCommandLineProperty("enableAecm", "")
                    }
                } else {
                    Timber.i("Using default OS AEC")
                }
            }
            AECType.OS -> {
                Timber.i("Force enabling OS AEC")
                // audioSource was already initialized above
            }
            AECType.AEC -> {
                Timber.i("Force enabling AEC")
                popcorn.setCommandLineProperty("enableAec", "")
            }
            AECType.AECM -> {
                Timber.i("Force enabling AECM")
                popcorn.setCommandLineProperty("enableAecm", "")
            }
        }

        // All five listener kinds point at this instance; onConnectionClosed removes them again
        // with clearListeners before it releases anything.
        popcorn.addConnectionListener(this)
        popcorn.addPacketListener(this)
        popcorn.addMonitorEventListener(this)
        popcorn.addAudioListener(this)
        popcorn.addVideoListener(this)

        // Published before the blocking establishConnection call, so observers see CONNECTING or
        // RECONNECTING while the connection attempt is still running.
        state = state.copy(status = if (isReconnecting) CallStatus.RECONNECTING else CallStatus.CONNECTING)

        // Routing is chosen only on a first connect, so a reconnect keeps whatever state.audioMode
        // already holds. The priority is Bluetooth headset, then wired headset, then speaker when
        // enableHostSpeakerPhone is set, then earpiece. setAudioMode only posts, so the change
        // happens later on the task thread.
        if (!isReconnecting) {
            when {
                hasBluetoothHeadsetConnected() -> {
                    setAudioMode(AudioMode.BLUETOOTH)
                }
                hasWiredHeadsetConnected() -> {
                    setAudioMode(AudioMode.HEADSET)
                }
                enableHostSpeakerPhone -> {
                    setAudioMode(AudioMode.SPEAKER)
                }
                else -> {
                    setAudioMode(AudioMode.NORMAL)
                }
            }
        }

        // Passes both the IPv4 and the IPv6 host and the certificate list. A true result only
        // means the attempt started; the call continues in onConnectionEstablished or
        // onConnectionClosed.
        val success = popcorn.establishConnection(callHost, callHostV6, callCertificates.toTypedArray())

        Timber.i("Done establishing connection. success = $success")
        // A false result is routed through the normal close path with isReconnecting false. Since
        // the status is not CONNECTED there, the listener receives onCallFailed.
        if (!success) {
            onConnectionClosed(callHost, false)
        }
    }

    // Public entry; it always reports NO_ERROR. Other error values come only from internal callers
    // such as the bye handler.
    override fun disconnect(quickDisconnect: Boolean, endedExternally: Boolean) {
        disconnect(quickDisconnect, endedExternally, CallError.NO_ERROR)
    }

    // Only records the flags and asks the network to close. Releasing resources and notifying the
    // listener happen later, in onConnectionClosed, when the network reports the close.
    private fun disconnect(
        quickDisconnect: Boolean = false,
        endedExternally: Boolean = false,
        callError: CallError = CallError.NO_ERROR
    ) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // Saved in fields because they are read later, in onConnectionClosed, which runs after
        // this method has returned.
        this.quickDisconnect = quickDisconnect
        this.disconnectError = callError

        if (endedExternally) {
            this.callWasEnded = true
        }

        if (endedExternally) {
            Timber.i("Call was ended externally, disconnecting from $callEventID with quickDisconnect: $quickDisconnect")
        } else {
            Timber.i("Disconnecting from call $callEventID with quickDisconnect: $quickDisconnect")
        }

        // Scenario where SDK consumer called disconnect before connect
        if (!this::popcorn.isInitialized) {
            Timber.e("Popcorn is not initialized, scheduling disconnect for later")
            disconnectedEarly = true
            return
        }

        // If popcorn exists this always closes by room address, even while a connect or reconnect
        // is still in progress.
        popcorn.closeConnection(roomAddress.toString())
    }

    // Called once the transport is up. It builds and sends the join request; the reply arrives as
    // CONNECTION_RESPONSE in onPacketReceived.
    override fun onConnectionEstablished(address: String) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Connection to call $callEventID established")

        // Any other status, for example a leftover DISCONNECTED, is forced back to CONNECTING. A
        // RECONNECTING status is kept so that the later self join can tell a reconnect apart.
        if (state.status != CallStatus.CONNECTING && state.status != CallStatus.RECONNECTING) {
            state = state.copy(status = CallStatus.CONNECTING)
        }

        Timber.i("Requesting to join connected call")

        // userID fills both the uid and userid fields, the name is empty, networkCode goes into
        // info, and role and status are fixed numeric constants. The encrypted name bytes are
        // copied into a ByteString.
        val connectionRequest = Protocol.ConnectionRequest
            .newBuilder()
            .setEventId(callEventID)
            .setUid(userID)
            .setUserid(userID)
            .setName("")
            .setInfo(networkCode)
            .setEncryptedUserName(ByteString.copyFrom(encryptedUsername))
            .setRole(512L)
            .setMeetingHost(isHost)
            .setStatus(0L)

        try {
            // Any exception in this block, such as a versionName with fewer than three
            // dot-separated parts, is only logged, and because the addAppVersion calls come after
            // the parsing, no app version is sent at all. For example, versionName "4.12.3" with
            // versionCode 41203 sends [4, 12, 3, 3].
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)

            // App version as major.minor.revision plus the last two digits of the version code
            val versionName = packageInfo.versionName.split(".")
            val sdkMajor = Utils.safeParseInt(versionName[0])
            val sdkMinor = Utils.safeParseInt(versionName[1])
            val sdkRevision = Utils.safeParseInt(versionName[2])
            // Keeps the last two decimal digits of the version code, for example 41203 % 100 = 3.
            val buildRevision = packageInfo.versionCode % 100

            connectionRequest.addAppVersion(sdkMajor)
            connectionRequest.addAppVersion(sdkMinor)
            connectionRequest.addAppVersion(sdkRevision)
            connectionRequest.addAppVersion(buildRevision)
        } catch (e: Exception) {
            Timber.e(e)
        }

        // libNpl version
        connectionRequest.addLibNplVersion(popcorn.getLibNplMajorVersion())
        connectionRequest.addLibNplVersion(popcorn.getLibNplMinorVersion())
        connectionRequest.addLibNplVersion(popcorn.getLibNplBuildNumber())
        // The revision is optional and is added only when the native library reports one; the
        // three numeric parts above are always sent.
        if (popcorn.getLibNplRevision() != null) {
            connectionRequest.setLibNplRev(popcorn.getLibNplRevision())
        }

        // Device and network details are sent only when sendMetadata is set, and the network type
        // is added only when Utils reports one.
        if (sendMetadata) {
            connectionRequest.os = "Android"
            connectionRequest.osVersion = Build.VERSION.RELEASE
            connectionRequest.deviceName = Build.MODEL

            val networkType = Utils.getNetworkType(context)
            networkType?.let { connectionRequest.setNetworkConnection(it) }
        }

        // Every outgoing message in this class goes to roomAddress on the SERVICE channel, with
        // the message type number identifying the payload.
        val bytes = connectionRequest.build().toByteArray()
        popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.CONNECTION_REQUEST.number, bytes)
    }

    // Only logs; congestion does not change state here. Per-participant congestion comes from
    // SenderCongestion monitor events.
    override fun onConnectionCongested(address: String) {
        Timber.i("$address has become congested")

        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }
    }

    // The single teardown point, reached when the network reports a close, when a reconnect
    // starts, or directly after a failed establishConnection. The steps are: update the status,
    // detach listeners, release every participant, then post the rest to the task thread, where it
    // either reconnects or finishes and notifies the listener.
    override fun onConnectionClosed(address: String, isReconnecting: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // Read before the status is overwritten. It decides whether a duration is computed and
        // whether the listener later gets onCallDisconnected or onCallFailed.
        val wasConnected = state.status == CallStatus.CONNECTED

        // On a reconnect the status becomes RECONNECTING with no duration. Otherwise the duration
        // is measured from startTime only if the call was connected; for example a startTime of
        // 10_000 and a current time of 70_000 give 60_000 ms, while a failed join gives 0.
        if (isReconnecting) {
            Timber.d("Connection to call at $address is reconnecting")
            Timber.i("Connection to call $callEventID is reconnecting")
            state = state.copy(status = CallStatus.RECONNECTING)
        } else {
            if (wasConnected) {
                Timber.d("Connection to call at $address was closed")
                Timber.i("Connection to call $callEventID was closed")
            } else {
                Timber.d("Connection to call at $address failed to connect")
                Timber.e("Connection to call $callEventID failed to connect")
            }

            val callDuration = if (wasConnected) {
                System.currentTimeMillis() - state.startTime
            } else {
                0L
            }
            state = state.copy(status = CallStatus.DISCONNECTED, duration = callDuration)
        }

        Timber.i("Releasing call resources")

        // Listeners are detached first so that no packet or media callback reaches participants
        // while they are being released below.
        popcorn.clearListeners()

        // releaseAll still uses popcorn to unsubscribe and unpublish, so this has to run before
        // releasePopcorn destroys it. The map is then emptied in place, so a later `state` copy
        // starts with no participants.
        for (participant in state.participants.values) {
            releaseAll(participant)
        }
        state.participants.clear()

        // Runs after tasks that were already queued. The removeCallbacksAndMessages call inside
        // drops anything posted after this task but not yet run, such as a pending setAudioMode.
        taskHandler!!.post {
            taskHandler?.removeCallbacksAndMessages(null)
            audioManager.isSpeakerphoneOn = false
            releaseAudioFocus()

            // Decides the destroy order. On a reconnect or a normal disconnect, popcorn is
            // destroyed (and onCallReleased fires) before the listener hears the outcome. With
            // quickDisconnect the listener is told first and the destroy happens afterwards, in
            // the block below.
            if (isReconnecting || !quickDisconnect) {
                releasePopcorn()
            }

            // The reconnect stays on the task thread and keeps the handler alive; connect(true)
            // builds a new network object and skips audio routing.
            if (isReconnecting) {
                Timber.i("Reconnecting to current call ${state.eventID}")
                connect(true)
            } else {
                // Stopping the thread and nulling the handler makes every later posted request a
                // no-op.
                taskHandlerThread?.quitSafely()
                taskHandlerThread = null
                taskHandler = null

                participantLeaveNotifier?.release()
                participantLeaveNotifier = null

                if (wasConnected) {
                    callStatusListener?.onCallDisconnected(this, disconnectError, endedBySelf, callWasEnded)
                } else {
                    // Only a rejection message turns into a specific CallError. A transport
                    // failure or an early close with no message is reported as UNKNOWN_ERROR, even
                    // if disconnectError was set.
                    val callError = if (!failureErrorMessage.isNullOrEmpty()) {
                        failureErrorMessage!!.toCallError()
                    } else {
                        CallError.UNKNOWN_ERROR
                    }
                    callStatusListener?.onCallFailed(this, callError)
                }

                if (quickDisconnect) {
                    releasePopcorn()
                }

                // After this, state assignments reach only stateUpdates subscribers.
                callStatusListener = null
            }

            System.gc()
        }
    }

    // Destroys the native network object and then tells the listener that resources are gone. It
    // runs on every reconnect as well as at the end, so onCallReleased can fire more than once per
    // call.
    private fun releasePopcorn() {
        val startTime = System.currentTimeMillis()
        Timber.i("Releasing popcorn resources")
        popcorn.destroy()
        callStatusListener?.onCallReleased(this)
        val time = System.currentTimeMillis() - startTime
        Timber.d("Finished releasing popcorn resources in ${time}ms")
    }

    // Incoming audio carries no user ID and is played through the self participant's audioPlayer,
    // the only player that exists for audio. Packets are dropped until the self participant has
    // joined.
    override fun onAudioReceived(audio: ByteArray?) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (audio == null) {
            Timber.e("Received null audio packet")
            return
        }

        if (state.selfParticipant == null) {
            Timber.e("User has not joined yet")
            return
        }

        // While the self user is on hold, each packet is delayed by 10 ms on the calling thread
        // before it is pushed. An interruption restores the thread's interrupt flag instead of
        // swallowing it.
        if (state.selfParticipant?.isOnHold == true) {
            try {
                Thread.sleep(10L)
            } catch (e: Exception) {
                if (e is InterruptedException) Thread.currentThread().interrupt()
            }
        }

        state.selfParticipant?.audioPlayer?.push(audio)
    }

    // Only remote PopcornParticipant entries are configured. Self events and unknown user IDs are
    // ignored, so a format change that arrives before the join is lost.
    override fun onVideoFormatChanged(userID: String, width: Int, height: Int, angle: Int) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (userID == this.userID) {
            Timber.d("Ignoring video format change event for self user")
            return
        }

        val participant = state.participants[userID] as? PopcornParticipant
        if (participant != null) {
            Timber.i("$userID video format changed to ${width}x$height@$angle")
            participant.videoPlayer.configure(width, height, angle)
        }
    }

    // Video is dropped in audio-only mode, for the self user, for null data and for unknown users.
    // The state is republished only when the first frame arrives or a congestion flag clears, not
    // for every frame.
    override fun onVideoReceived(userID: String, data: ByteArray?) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (state.audioOnlyMode) {
            Timber.d("Ignoring video packet for $userID because the call is in audio only mode")
            return
        }

        if (userID == this.userID) {
            Timber.d("Ignoring video packet for self user")
            return
        }

        if (data == null) {
            Timber.e("Received null video packet")
            return
        }

        val participant = state.participants[userID] as? PopcornParticipant
        if (participant != null) {
            // Collects both flag changes so that at most one state emission happens per frame.
            var totalStateChanged = false
            if (!participant.hasVideoFrame) {
                participant.hasVideoFrame = true
                totalStateChanged = true
            }

            if (participant.isCongested) {
                participant.isCongested = false
                totalStateChanged = true
            }

            if (totalStateChanged) {
                state = state
            }

            // The player's frame buffer is reused and reallocated only when the packet length
            // changes; for example a 4096-byte packet after 4000-byte frames gets a new 4096-byte
            // array, and later 4096-byte packets reuse it.
            if (participant.videoPlayer.frame.size != data.size) {
                participant.videoPlayer.frame = ByteArray(data.size)
            }

            // The packet is copied into the player's own array, so the ByteBuffer passed to push()
            // does not wrap the network's data array.
            System.arraycopy(data, 0, participant.videoPlayer.frame, 0, data.size)

            participant.videoPlayer.push(ByteBuffer.wrap(participant.videoPlayer.frame))
        }
    }

    // A remote pause is applied with an immediate state update; self events are ignored because
    // the local streamer already controls self video.
    override fun onVideoPauseEvent(userID: String, paused: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (userID == this.userID) {
            Timber.w("Ignoring video pause event for self user")
            return
        }

        Timber.i("Processing video pause event from $userID. Paused: $paused")

        val participant = state.participants[userID] as? PopcornParticipant
        if (participant != null) {
            handleVideoPause(participant, paused, true)
        }
    }

    // Parses each service packet by its MessageType and sends it to the matching process method.
    // Unknown packet IDs return quietly, and parse or processing exceptions are logged here
    // instead of being thrown back into the network callback.
    override fun onPacketReceived(address: String, packetId: Int, rawData: ByteArray?) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (rawData == null) {
            Timber.e("Received null $packetId packet")
            return
        }

        // valueOf returns null for an ID that has no MessageType, and the elvis operator turns
        // that into an early return.
        val messageType = MessageType.valueOf(packetId) ?: return
        Timber.i("Processing incoming ${messageType.name} packet")

        try {
            when (messageType) {
                MessageType.CONNECTION_RESPONSE -> {
                    val connectionResponse = ConnectionResponse.parseFrom(rawData) ?: return
                    processConnectionResponsePacket(connectionResponse)
                }

                MessageType.CONNECTION_STATUS -> {
                    val connectionStatus = ConnectionStatus.parseFrom(rawData) ?: return
                    processConnectionStatusPacket(connectionStatus)
                }

                MessageType.AV_SUBSCRIBE_COMMAND -> {
                    val avStreamStart = SubscribeCommand.parseFrom(rawData)
                    processSubscribePacket(avStreamStart)
                }

                MessageType.AV_UNSUBSCRIBE_COMMAND -> {
                    val avStreamStop = UnsubscribeCommand.parseFrom(rawData)
                    processUnsubscribePacket(avStreamStop)
                }

                MessageType.USER_STATUS -> {
                    val userStatusList = UserList.parseFrom(rawData)
                    processUserStatusPacket(userStatusList)
                }

                MessageType.ADD_TO_CALL_NOTIFICATION -> {
                    val addToCallNotification = AddToCallNotification.parseFrom(rawData)
                    processAddToCallPacket(addToCallNotification)
                }

                MessageType.BYE_CLIENT -> {
                    val reason = ByeMessage.parseFrom(rawData)
                    processByeClientPacket(reason)
                }

                MessageType.END_CALL -> {
                    val endCall = EndCall.parseFrom(rawData) ?: return
                    processEndCallPacket(endCall)
                }
                else -> {
                    // no-op
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    // ACCEPTED only records the hub address and takes audio focus. The self participant and the
    // CONNECTED status come later, from the USER_STATUS join for this user. REJECTED stores the
    // error and disconnects.
    private fun processConnectionResponsePacket(connectionResponse: ConnectionResponse) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Processing connection response packet with answer ${connectionResponse.answer}")

        when (connectionResponse.answer) {
            ConnectionResponse.Answer.ACCEPTED -> {
                Timber.i("Successfully connected to call ${state.eventID}")

                // The hub port is taken from the response but the host name is reused from
                // roomAddress. createUnresolved does no DNS lookup, so toString() yields the host
                // name and port as strings for later publish and stream-ID use.
                val address = Utils.parseInetSocketAddress(connectionResponse.hubAddr)
                hubAddress = InetSocketAddress.createUnresolved(roomAddress.hostName, address.port)

                // Scenario where SDK consumer called disconnect (or end call) before connection response
                if (disconnectedEarly) {
                    // A disconnect requested before the response arrived is replayed now that the
                    // connection exists, and this branch skips audio focus.
                    taskHandler?.post {
                        Timber.i("Call was disconnected early, performing disconnect")
                        disconnect()
                    }
                    return
                }

                Timber.i("Waiting for participant to be created")
                requestAudioFocus()
            }
            // The error is stored before disconnecting, because onConnectionClosed sees that the
            // call was never CONNECTED and turns failureErrorMessage into the CallError passed to
            // onCallFailed.
            ConnectionResponse.Answer.REJECTED -> {
                failureErrorCode = connectionResponse.errorCode
                failureErrorMessage = connectionResponse.error
                Timber.i("Rejected from call ${state.eventID} with error $failureErrorCode $failureErrorMessage")
                disconnect()
            }
            else -> {
                // no-op
            }
        }
    }

    // Updates each known participant's upload and download bars and logs the detailed latency and
    // drop stats. The state is republished once at the end, and only if some bar value changed.
    private fun processConnectionStatusPacket(connectionStatus: ConnectionStatus) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // A packet with an empty user list is ignored without any state emission.
        if (connectionStatus.usersCount == 0) {
            Timber.d("Connection status packet has no data")
            return
        }

        val statusList = connectionStatus.usersList
        var stateChanged = false

        for (status in statusList) {
            // Entries name users by their six-character prefix. userIDMap turns that prefix back
            // into the full ID, and a prefix that no join has registered finds no participant and
            // is skipped.
            val userID = userIDMap[status.userid]
            val participant = state.participants[userID]
            if (participant != null) {
                // A missing bar value counts as 4. For example hasUpBars false and downBars 2 give
                // upload 4 and download 2, and if the participant had 4/4 before, stateChanged
                // becomes true.
                val upLoad = (if (status.hasUpBars()) status.upBars.number else 4)
                val downLoad = (if (status.hasDownBars()) status.downBars.number else 4)

                // Once a change is found, the flag stays true, while the later participants in the
                // list are still updated.
                if (!stateChanged) {
                    stateChanged = participant.uploadBandwidth != upLoad || participant.downloadBandwidth != downLoad
                }

                participant.uploadBandwidth = upLoad
                participant.downloadBandwidth = downLoad

                Timber.i("User connection status updated for $userID: ${participant.uploadBandwidth} upload / ${participant.downloadBandwidth} download")

                // Fields that are absent are logged as -1, so the seven numbers always line up
                // with the labels in the format string.
                if (status.hasUpStatus()) {
                    val up = status.upStatus
                    Timber.i(
                        "$userID upload connection status (minLat/maxLat/jit/aDrops/vDrops/nDrops/eDrops): (%d/%d/%d/%d/%d/%d/%d)",
                        if (up.hasMinLatency()) up.minLatency else -1,
                        if (up.hasMaxLatency()) up.maxLatency else -1,
                        if (up.hasJitter()) up.jitter else -1,
                        if (up.hasAudioDrops()) up.audioDrops else -1,
                        if (up.hasVideoDrops()) up.videoDrops else -1,
                        if (up.hasNetwDrops()) up.netwDrops else -1,
                        if (up.hasEventDrops()) up.eventDrops else -1
                    )
                }

                if (status.hasDownStatus()) {
                    val down = status.downStatus
                    Timber.i(
                        "$userID download connection status (minLat/maxLat/jit/aDrops/vDrops/nDrops/eDrops): (%d/%d/%d/%d/%d/%d/%d)",
                        if (down.hasMinLatency()) down.minLatency else -1,
                        if (down.hasMaxLatency()) down.maxLatency else -1,
                        if (down.hasJitter()) down.jitter else -1,
                        if (down.hasAudioDrops()) down.audioDrops else -1,
                        if (down.hasVideoDrops()) down.videoDrops else -1,
                        if (down.hasNetwDrops()) down.netwDrops else -1,
                        if (down.hasEventDrops()) down.eventDrops else -1
                    )
                }
            }
        }
        // A single emission covers every participant updated in this packet.
        if (stateChanged) {
            state = state
        }
    }

    // Stores the remote stream ID on the participant and subscribes. For video the ID is stored
    // even in audio-only mode, so that setAudioOnlyMode(false) can subscribe later. Packets for
    // unknown users are dropped.
    private fun processSubscribePacket(command: SubscribeCommand) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (command.userId == userID) {
            Timber.e("Ignoring subscribe event for self user")
            return
        }

        // The stream key combines the hub address with Utils.stripHubAddress applied to the server
        // ID. processUnsubscribePacket builds the same key, so the two must stay identical for an
        // unsubscribe to match.
        val streamID = "$hubAddress/${Utils.stripHubAddress(command.streamId)}"

        val participant = state.participants[command.userId] as? PopcornParticipant
        if (participant != null) {
            when (command.type) {
                StreamType.AUDIO -> {
                    participant.audioStreamID = streamID
                    subscribeAudioStream(participant, true)
                }
                StreamType.VIDEO -> {
                    participant.videoStreamID = streamID
                    if (!state.audioOnlyMode) {
                        subscribeVideoStream(participant, true)
                    } else {
                        Timber.i("Ignoring video stream subscription because call is audio only")
                    }
                }
                else -> {
                    // no-op
                }
            }
        }
    }

    // Finds the first remote participant whose stored audio or video stream ID equals the key and
    // unsubscribes that stream. Only the subscription IDs are cleared; the stream IDs stay on the
    // participant.
    private fun processUnsubscribePacket(command: UnsubscribeCommand) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        val streamID = "$hubAddress/${Utils.stripHubAddress(command.streamId)}"
        Timber.i("Processing unsubscribe packet for stream ID ${streamID.sanitizeStreamID()}")

        // The filter keeps only PopcornParticipant entries, so a stream ID of the self user cannot
        // match here.
        val participants = state.participants.values.filterIsInstance<PopcornParticipant>()

        // Unsubscribe matching audio stream
        val audioParticipant = participants.firstOrNull { it.audioStreamID == streamID }
        if (audioParticipant != null) {
            subscribeAudioStream(audioParticipant, false)
        }

        // Unsubscribe matching video stream
        val videoParticipant = participants.firstOrNull { it.videoStreamID == streamID }
        if (videoParticipant != null) {
            subscribeVideoStream(videoParticipant, false)
        }
    }

    private fun processUserStatusPacket(userList: UserList) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        val userStatusList = userList.sessionsList
        for (userStatus in userStatusList) {
            // Sessions with no action field are skipped; the remaining ones are handled in list
            // order, so a join and a leave in one packet apply in sequence.
            if (!userStatus.hasAction()) {
                continue
            }

            when (userStatus.action ?: continue) {
                UserStatus.Action.JOIN -> processUserStatusJoinPacket(userStatus)
                UserStatus.Action.LEAVE -> processUserStatusLeavePacket(userStatus)
                UserStatus.Action.STATUS -> processUserStatusStatusPacket(userStatus)
                else -> {
                    // no-op
                }
            }
        }
    }

    // Creates or reuses the participant, copies its flags, decides whether it may become the
    // active speaker, and stores it. When the joiner is this user, it also marks the call
    // CONNECTED and starts local audio and video according to the start flags.
    private fun processUserStatusJoinPacket(userStatus: UserStatus) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Processing user status join packet for ${userStatus.userid}")

        // Update state.initiator before processing the join
        if (userStatus.hasMeetingHost() && userStatus.meetingHost) {
            // The initiator is updated first, so the host test and the speaker eligibility below
            // already see the new host.
            Timber.i("Updating initiator to ${userStatus.userid}")
            state = state.copy(initiator = userStatus.userid)
        }

        // A repeat join reuses the existing object and its streams; only a new user gets a
        // participant and a prefix mapping.
        val participant: Participant
        if (state.participants.containsKey(userStatus.userid)) {
            participant = state.participants[userStatus.userid]!!
        } else {
            participant = createNewParticipant(userStatus.userid, userStatus.encryptedUserName.toByteArray())

            // Connection status packets refer to users by the first 6 characters of their ID
            val userIDFirst6 = userStatus.userid.substring(0, 6)
            // Connection status packets refer to users only by this prefix.
            userIDMap[userIDFirst6] = userStatus.userid
        }

        if (participant is SelfPopcornParticipant) {
            // A missing allowedToPublish field means the self user may publish.
            participant.allowedToPublish = if (userStatus.hasAllowedToPublish()) userStatus.allowedToPublish else true
        } else if (participant is PopcornParticipant) {
            if (userStatus.hasAudioMuted()) {
                Timber.i("Joined user audioMuted state: ${userStatus.audioMuted}")
                participant.isAudioMuted = userStatus.audioMuted
            }

            if (userStatus.hasVideoMuted()) {
                Timber.i("Joined user videoMuted state: ${userStatus.videoMuted}")
                participant.isVideoMuted = userStatus.videoMuted
                refreshVideoPlayerState(participant)
            }

            if (userStatus.hasOnHold()) {
                Timber.i("Joined user onHold state: ${userStatus.onHold}")
                participant.isOnHold = userStatus.onHold
            }

            if (userStatus.hasScreenShared()) {
                Timber.i("Joined user screenShared state: ${userStatus.screenShared}")
                participant.isScreensharing = userStatus.screenShared
                refreshVideoPlayerState(participant)
            }
        }

        // Determine initial active speaker status
        var selfParticipant: SelfPopcornParticipant? = state.selfParticipant
        // At the self user's own join, state.selfParticipant is still null, so the joining object
        // itself is used.
        if (selfParticipant == null && participant is SelfPopcornParticipant) {
            selfParticipant = participant
        }

        // Track which participants are allowed to be active speakers
        if (selfParticipant != null && participant !is SelfPopcornParticipant) {
            // Remote users that joined before the self participant existed never reach this block.
            // Afterwards every remote joiner is eligible if the self user may publish, otherwise
            // only the initiator.
            if (selfParticipant.allowedToPublish) {
                Timber.i("Adding user ${participant.userID} as available active speaker")
                availableSpeakers.add(participant.userID)
            } else if (participant.userID == state.initiator) {
                Timber.i("Adding user ${participant.userID} as available active speaker because they're host")
                availableSpeakers.add(participant.userID)
            }
        }

        // Computed before the new participant is stored, so it reflects only the users already
        // present.
        val hasActiveSpeaker = state.participants.values.any { it.isActiveSpeaker }
        // For an eligible remote joiner: the host wins. Otherwise the joiner is picked when the
        // map has exactly one entry and a self participant exists, or when nobody is active yet.
        // For example, if the self user has joined and may publish, the first non-host remote user
        // to join becomes the active speaker.
        val isInitialSpeaker = if (availableSpeakers.contains(participant.userID)) {
            if (participant is SelfPopcornParticipant) {
                // Self never initially becomes the active speaker
                false
            } else {
                if (participant.userID == state.initiator) {
                    Timber.i("Marking host user ${participant.userID} as active speaker")
                    true
                } else if (state.participants.size == 1 && state.selfParticipant != null && participant.userID != userID) {
                    Timber.i("Marking first non-self user ${participant.userID} as initial active speaker")
                    true
                } else if (!hasActiveSpeaker) {
                    Timber.i("Marking first user ${participant.userID} as initial active speaker")
                    true
                } else {
                    false
                }
            }
        } else {
            false
        }

        // Setting lastActiveSpeakerTime together with the flag keeps the pair consistent with the
        // monitor-event path.
        if (isInitialSpeaker) {
            participant.isActiveSpeaker = true
            participant.lastActiveSpeakerTime = System.currentTimeMillis()
        }

        // Stored before any status change, so the emission below already includes this
        // participant.
        state.participants[participant.userID] = participant
        val isReconnecting = this.state.status == CallStatus.RECONNECTING

        // startTime is set only on the first CONNECTED, so after a reconnect the duration still
        // covers the whole call. onCallConnected tells the listener whether this join was a
        // reconnect.
        if (participant is SelfPopcornParticipant) {
            state = if (isReconnecting) {
                state.copy(status = CallStatus.CONNECTED)
            } else {
                state.copy(status = CallStatus.CONNECTED, startTime = System.currentTimeMillis())
            }
            callStatusListener?.onCallConnected(this, isReconnecting)
        } else {
            state = state
        }

        if (participant is SelfPopcornParticipant) {
            Timber.i("Starting audio player")
            participant.audioPlayer.start()

            // Audio is started only if the user may publish, startWithAudio is set, and the server
            // explicitly reported audioMuted false. In every other case stopAudioStream is called,
            // which also sends a MUTE_AUDIO command.
            if (participant.allowedToPublish && startWithAudio && userStatus.hasAudioMuted() && !userStatus.audioMuted) {
                Timber.i("Starting with self user audio enabled")
                startAudioStream()
            } else {
                Timber.i("Starting with self user audio disabled")
                stopAudioStream()
            }

            // Video starts only if the user may publish, startWithVideo is set and the call is not
            // audio-only. Unlike audio, no server-reported mute flag is needed.
            if (participant.allowedToPublish && startWithVideo && !state.audioOnlyMode) {
                Timber.i("Starting with self user video enabled")
                startVideoStream()
            } else {
                Timber.i("Starting with self user video disabled")
                stopVideoStream()
            }

            // Posted so the stats request is sent after the start and stop tasks queued above.
            taskHandler?.post { subscribeToStatUpdates(enableVideoStats) }
        }
    }

    // Removing an unknown user has no effect. For a known user the streams are released, the state
    // is republished and the leave sound is played if enabled.
    private fun processUserStatusLeavePacket(userStatus: UserStatus) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Processing user status leave packet for ${userStatus.userid}")

        val participant = state.participants.remove(userStatus.userid)

        if (participant != null) {
            releaseAll(participant)
            state = state

            // Runs for every remote leave, not for the self user's own departure, which arrives as
            // a connection close.
            participantLeaveNotifier?.run()
        }
    }

    // Applies mute, hold, screen-share and host force-mute updates. The "all" entry targets the
    // self user and marks the other non-host users; other entries target one user. The state is
    // published once at the end, unless the target is unknown and the method returns early.
    private fun processUserStatusStatusPacket(userStatus: UserStatus) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // Marks the target as muted and clears the auto-mute flag, so a later un-hold will not
        // resume it. For the self user it also clears the pending-echo flag, and it stops the
        // streamer and notifies only when audioMutedByHost is true.
        fun muteAudio(target: Participant) {
            Timber.i("Updating ${userStatus.userid} force audio mute state to true")
            target.isAudioMuted = true
            target.didAutoMuteAudio = false

            if (target is SelfPopcornParticipant) {
                target.waitingForAudioMuteAction = false
                // Both callers reach muteAudio only when audioMutedByHost is already true, so for
                // the self user this check always passes.
                if (userStatus.audioMutedByHost) {
                    target.audioStreamer.stop()
                    callStatusListener?.onUserAudioForceMutedByHost()
                }
            }
        }

        // For the self user the camera streamer is stopped and the listener notified when forced
        // by the host; a remote target only has its player refreshed, which stops it because
        // isVideoMuted is now true.
        fun muteVideo(target: Participant) {
            Timber.i("Updating ${userStatus.userid} force video mute state to true")
            target.isVideoMuted = true

            if (target is SelfPopcornParticipant) {
                target.waitingForVideoMuteAction = false
                if (userStatus.videoMutedByHost) {
                    target.videoStreamer.stop()
                    callStatusListener?.onUserVideoForceMutedByHost()
                }
            } else if (target is PopcornParticipant) {
                refreshVideoPlayerState(target)
            }
        }

        Timber.i("Processing user status status packet for ${userStatus.userid}")

        // "all" is a wildcard, and the self entry is the target. If the self user is not in the
        // map yet, the whole packet is ignored and nothing is published.
        if (userStatus.userid == "all") {
            val target = state.participants[state.userID] ?: return

            // Handle audio mute steps
            if (userStatus.hasAudioMutedByHost() && userStatus.audioMutedByHost) {
                // A host does not mute itself. The other users other than the host are only
                // flagged muted locally, with no streamer or player change.
                if (state.initiator != state.userID) {
                    Timber.i("Force muting self audio")
                    muteAudio(target)
                }

                // Remote video, in contrast, goes through handleVideoPause without an immediate
                // state update, so each player is refreshed and the single emission at the end
                // publishes all of them.
                Timber.i("Force muting all participants audio except the host")
                for (participant in state.participants.values) {
                    if (participant.userID != state.userID && participant.userID != state.initiator) {
                        participant.isAudioMuted = true
                    }
                }
            }

            // Handle video mute steps
            if (userStatus.hasVideoMutedByHost() && userStatus.videoMutedByHost) {
                if (state.initiator != state.userID) {
                    Timber.i("Force muting self video")
                    muteVideo(target)
                }

                Timber.i("Force muting all participants video except the host")
                for (participant in state.participants.values) {
                    if (participant.userID != state.userID && participant.userID != state.initiator) {
                        handleVideoPause(participant, true, false)
                    }
                }
            }
        } else {
            // The plain mute flags go through the pause handlers first. Host force-mutes are
            // applied afterwards, so if one packet carries audioMuted false and audioMutedByHost
            // true, the user ends up muted.
            val target = state.participants[userStatus.userid] ?: return

            // The false argument defers the state emission to the single assignment at the end of
            // the method.
            if (userStatus.hasAudioMuted()) {
                handleAudioPause(target, userStatus.audioMuted, false)
            }

            if (userStatus.hasVideoMuted()) {
                handleVideoPause(target, userStatus.videoMuted, false)
            }

            if (userStatus.hasOnHold()) {
                Timber.i("Updating ${userStatus.userid} onHold state to ${userStatus.onHold}")
                target.isOnHold = userStatus.onHold
            }

            if (userStatus.hasScreenShared()) {
                Timber.i("Updating ${userStatus.userid} screenShared state to ${userStatus.screenShared}")
                target.isScreensharing = userStatus.screenShared
            }

            // Handle audio mute steps
            if (userStatus.hasAudioMutedByHost() && userStatus.audioMutedByHost) {
                // muteAudio also runs for a user who is already muted, which for the self user
                // still stops the streamer and notifies the listener.
                muteAudio(target)
            }

            // Handle video mute steps
            if (userStatus.hasVideoMutedByHost() && userStatus.videoMutedByHost) {
                muteVideo(target)
            }
        }

        // Publish the updated state
        state = state
    }

    // Forwards an invitation made by another member of the call to the listener, with the invitee
    // names still encrypted. An empty list is dropped.
    private fun processAddToCallPacket(notification: AddToCallNotification) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Processing add to call packet from ${notification.inviterUserId}")

        // Nothing is sent to the listener for an empty invitee list.
        if (notification.encryptedInviteeUserNamesList.isEmpty()) {
            Timber.e("Add to call packet has no invitees, ignoring")
            return
        }

        callStatusListener?.onUsersInvitedToCall(
            notification.inviterUserId,
            notification.encryptedInviteeUserNamesList
                .map { it.toByteArray() }
        )
    }

    // The server's bye reason becomes disconnectError. It reaches the listener through
    // onCallDisconnected only if the call had been connected; a bye before joining is reported by
    // onCallFailed as UNKNOWN_ERROR unless a rejection message was stored.
    private fun processByeClientPacket(reason: ByeMessage) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        val byeReason = reason.reason
        // toCallError maps the protobuf reason enum; the raw name and number are logged next to
        // the result.
        val callError = byeReason.toCallError()

        Timber.i("Processing bye client packet with reason: ${byeReason.name} ${byeReason.number}, call error: ${callError.name}")

        disconnect(
            quickDisconnect = false,
            endedExternally = false,
            callError = callError
        )
    }

    // An END_CALL from the server disconnects with endedExternally true, which sets callWasEnded;
    // the packet's contents are not read.
    private fun processEndCallPacket(endCall: EndCall) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Processing end call packet")
        disconnect(endedExternally = true)
    }

    // Translates the native integer event into NPLMonitorEvent and acts on four of them. An
    // unrecognised value maps to null, is not logged and falls into the no-op branch.
    override fun onMonitorEvent(userID: String, event: Int, isAudio: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // The event is matched by its `value` field, not by its ordinal.
        val nplEvent = NPLMonitorEvent.values().firstOrNull { it.value == event }
        if (nplEvent != null) {
            Timber.i("Received ${if (isAudio) "audio" else "video"} monitor event ${nplEvent.name} from $userID")
        }

        when (nplEvent) {
            NPLMonitorEvent.ActiveSpeaker -> {
                if (isAudio) {
                    // Both the monitor's own-stream name and the user's own ID are rejected, so
                    // the self user never becomes active speaker this way. Users that were not
                    // added to availableSpeakers at join are ignored too.
                    if ((userID != MONITOR_SELF_USER_ID) && (userID != this.userID) && availableSpeakers.contains(userID)) {
                        Timber.i("Updating active speaker to $userID")
                        for (participant in state.participants.values) {
                            // Exactly one participant ends up active, and only that one gets a new
                            // lastActiveSpeakerTime; the others keep their old timestamps.
                            participant.isActiveSpeaker = participant.userID == userID
                            if (participant.isActiveSpeaker) {
                                participant.lastActiveSpeakerTime = System.currentTimeMillis()
                            }
                        }
                        state = state
                    } else {
                        Timber.i("Ignoring active speaker event with userID: ${userID}")
                    }
                }
            }

            // Pause and unpause are acted on only for video events. They take the immediate-update
            // path, so each one emits state.
            NPLMonitorEvent.EventPause -> {
                if (!isAudio) {
                    val participant = state.participants[userID]
                    if (participant != null) {
                        handleVideoPause(participant, true, true)
                    }
                }
            }

            NPLMonitorEvent.EventUnpause -> {
                if (!isAudio) {
                    val participant = state.participants[userID]
                    if (participant != null) {
                        handleVideoPause(participant, false, true)
                    }
                }
            }

            // The flag is set once and emitted once. It is cleared again by the next video frame
            // from that user in onVideoReceived.
            NPLMonitorEvent.SenderCongestion -> {
                val participant = state.participants[userID]
                if (participant != null && !participant.isCongested) {
                    Timber.i("Marking $userID as congested")
                    participant.isCongested = true
                    state = state
                }
            }

            else -> {
                // no-op
            }
        }
    }

    // Applies an audio mute or unmute to one participant and, for the self user, starts or stops
    // the mic streamer. The immediatelyUpdateState argument controls whether the state is
    // published here or left to the caller.
    private fun handleAudioPause(target: Participant, pause: Boolean, immediatelyUpdateState: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // Ignore duplicate audio pause events
        if (target.isAudioMuted == pause) {
            // When the requested state is already in place, the server echo of our own command is
            // absorbed by clearing the waiting flag. An auto-muted user falls through so that the
            // change is applied again, and anything else is dropped as a duplicate.
            if ((target is SelfPopcornParticipant) && target.waitingForAudioMuteAction) {
                Timber.i("Resetting self participant waiting for audio mute flag")
                target.waitingForAudioMuteAction = false
                return
            } else if (!target.didAutoMuteAudio) {
                Timber.w("Ignoring duplicate audio pause event for ${target.userID}")
                return
            }
        }

        // The self participant's hold status is read from state, not from the target.
        val selfParticipant = state.selfParticipant
        // An unmute that arrives while the self user is on hold is deferred. For example a remote
        // user sends audioMuted false during hold: the user stays muted with didAutoMuteAudio
        // true, and updateOnHoldState(false) later unmutes them.
        if (!pause && selfParticipant != null && selfParticipant.isOnHold) {
            Timber.w("User is on hold, flagging audio for future start")
            target.didAutoMuteAudio = true
        } else {
            Timber.i("Updating ${target.userID} audioMuted state to $pause and didAutoMuteAudio to false")
            target.isAudioMuted = pause
            // The auto-mute flag is cleared only on unmute; a mute keeps any flag that
            // updateOnHoldState set, so the audio can resume at un-hold.
            if (!pause) target.didAutoMuteAudio = false
            if (target is SelfPopcornParticipant) {
                target.waitingForAudioMuteAction = false
                if (pause) {
                    target.audioStreamer.stop()
                } else {
                    target.audioStreamer.start()
                }
            }
        }

        // Callers that batch several changes pass false and publish once themselves.
        if (immediatelyUpdateState) {
            state = state
        }
    }

    // Applies a video pause to one participant. The self user's camera streamer is started or
    // stopped, and a remote player is refreshed. Unlike audio, duplicate events for remote users
    // are applied again rather than dropped.
    private fun handleVideoPause(target: Participant, paused: Boolean, immediatelyUpdateState: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // Ignore duplicate video pause events
        if (target.isVideoMuted == paused && target is SelfPopcornParticipant) {
            // Only the self user's echo is swallowed, and only while a start or stop command is
            // waiting for its echo.
            if (target.waitingForVideoMuteAction) {
                Timber.i("Resetting self participant waiting for video mute flag")
                target.waitingForVideoMuteAction = false
                return
            }
        }

        Timber.i("Updating ${target.userID} videoMuted state to $paused")
        target.isVideoMuted = paused

        // The waiting flag is cleared on every self change, so a pending echo is treated as
        // settled.
        if (target is SelfPopcornParticipant) {
            target.waitingForVideoMuteAction = false

            if (target.isVideoMuted) {
                target.videoStreamer.stop()
            } else {
                target.videoStreamer.start()
            }
        } else if (target is PopcornParticipant) {
            refreshVideoPlayerState(target)
        }

        if (immediatelyUpdateState) {
            state = state
        }
    }

    // On API 23 and later, the output devices are searched for a built-in earpiece; older releases
    // are assumed to have one.
    private fun hasEarpieceSupport(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            return devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        }
        return true
    }

    // Routing runs on the task thread. NORMAL without an earpiece is replaced by a second post for
    // SPEAKER. The system mode is held at MODE_NORMAL while the speaker, Bluetooth SCO and mic
    // source are switched, then set back to MODE_IN_COMMUNICATION, after which the state records
    // the new mode and audio focus is requested again.
    override fun setAudioMode(audioMode: AudioMode) {
        Timber.i("Scheduling audio mode change from ${state.audioMode.name} to ${audioMode.name}")
        taskHandler?.post {
            var modeToSet = audioMode

            // The fallback re-enters setAudioMode, which posts a new task instead of switching
            // inline.
            if ((modeToSet == AudioMode.NORMAL) && !hasEarpieceSupport()) {
                Timber.i("There no earpiece support so falling back to speaker mode")
                setAudioMode(AudioMode.SPEAKER)
                return@post
            }

            Timber.i("Updating audio mode from ${state.audioMode.name} to ${modeToSet.name}")

            // The same mode is only warned about, not skipped, so the routing below is applied
            // again.
            if (state.audioMode == modeToSet) {
                Timber.w("Audio mode is already set to ${modeToSet.name}")
            }

            // Every branch runs between this switch to MODE_NORMAL and the switch back to
            // MODE_IN_COMMUNICATION below.
            Timber.i("Setting audioManager mode temporarily to NORMAL")
            audioManager.mode = AudioManager.MODE_NORMAL

            when (modeToSet) {
                AudioMode.NORMAL -> {
                    if (audioManager.isSpeakerphoneOn) {
                        Timber.i("Turning speakerphone off")
                        audioManager.isSpeakerphoneOn = false
                    }

                    // Each branch reads state.audioMode, the mode being left, so SCO is stopped
                    // only when leaving Bluetooth.
                    if (state.audioMode == AudioMode.BLUETOOTH) {
                        Timber.i("Disabling bluetooth audio")
                        audioManager.isBluetoothScoOn = false
                        audioManager.stopBluetoothSco()
                    }

                    // Leaving a wired headset resets the mic source, so capture moves off the
                    // headset mic; this needs an existing self participant.
                    if (state.audioMode == AudioMode.HEADSET && state.selfParticipant != null) {
                        Timber.i("Resetting mic audio source because of audio mode change")
                        state.selfParticipant?.audioStreamer?.resetSource()
                    }
                }

                AudioMode.SPEAKER -> {
                    Timber.i("Setting speakerphone on")
                    audioManager.isSpeakerphoneOn = true

                    if (state.audioMode == AudioMode.BLUETOOTH) {
                        Timber.i("Disabling bluetooth audio")
                        audioManager.isBluetoothScoOn = false
                        audioManager.stopBluetoothSco()
                    }

                    if (state.audioMode == AudioMode.HEADSET && state.selfParticipant != null) {
                        Timber.i("Resetting mic audio source because of audio mode change")
                        state.selfParticipant?.audioStreamer?.resetSource()
                    }
                }

                AudioMode.HEADSET -> {
                    if (audioManager.isSpeakerphoneOn) {
                        Timber.i("Turning speakerphone off")
                        audioManager.isSpeakerphoneOn = false
                    }

                    if (state.audioMode == AudioMode.BLUETOOTH) {
                        Timber.i("Disabling bluetooth audio")
                        audioManager.isBluetoothScoOn = false
                        audioManager.stopBluetoothSco()
                    }

                    // Entering HEADSET or BLUETOOTH always resets the mic source when the self
                    // participant exists, whatever the previous mode was.
                    if (state.selfParticipant != null) {
                        Timber.i("Resetting mic audio source because of audio mode change")
                        state.selfParticipant?.audioStreamer?.resetSource()
                    }
                }

                AudioMode.BLUETOOTH -> {
                    if (audioManager.isSpeakerphoneOn) {
                        Timber.i("Turning speakerphone off")
                        audioManager.isSpeakerphoneOn = false
                    }

                    // SCO is started only if it is not already on; the mic reset below happens
                    // either way.
                    if (audioManager.isBluetoothScoOn) {
                        Timber.w("Bluetooth sco is already enabled")
                    } else {
                        Timber.i("Turning bluetooth sco on")
                        audioManager.isBluetoothScoOn = true
                        audioManager.startBluetoothSco()
                    }

                    if (state.selfParticipant != null) {
                        Timber.i("Resetting mic audio source because of audio mode change")
                        state.selfParticipant?.audioStreamer?.resetSource()
                    }
                }
                else -> {
                    // no-op
                }
            }

            Timber.i("Setting audioManager mode back to IN_COMMUNICATION")
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            // The state changes only after the hardware switch, so observers never see a mode that
            // has not been applied.
            state = state.copy(audioMode = modeToSet)
            requestAudioFocus()
        }
    }

    // A wired headset excludes every other option. Otherwise Bluetooth is listed when a headset is
    // connected, followed by NORMAL and SPEAKER. Earpiece support is not checked here, so NORMAL
    // can be listed even though setAudioMode would fall back to speaker.
    override val availableAudioModes: List<AudioMode> get() {
        val audioModes = mutableListOf<AudioMode>()
        when {
            hasWiredHeadsetConnected() -> {
                audioModes.add(AudioMode.HEADSET)
            }
            else -> {
                if (hasBluetoothHeadsetConnected()) {
                    audioModes.add(AudioMode.BLUETOOTH)
                }
                audioModes.add(AudioMode.NORMAL)
                audioModes.add(AudioMode.SPEAKER)
            }
        }
        return audioModes
    }

    // On the task thread, a request for the current mode is ignored. Enabling stops and
    // unpublishes self video and unsubscribes remote video. Disabling publishes self video and
    // subscribes remote video where a stream ID is known, but does not restart the camera.
    override fun setAudioOnlyMode(enable: Boolean) {
        taskHandler?.post {
            if (enable == state.audioOnlyMode) {
                Timber.e("Audio only mode is already set to ${state.audioOnlyMode}")
                return@post
            }

            Timber.i("Setting audio only mode to $enable")
            state = state.copy(audioOnlyMode = enable)
            // The audioOnlyMode copy above is published before the loop, and the in-place stream
            // changes are published again afterwards.
            state.participants.forEach {
                if (it.value is SelfPopcornParticipant) {
                    // The synchronous stop is used because this block already runs on the task
                    // thread; it also sends a MUTE_VIDEO command.
                    if (enable && !it.value.isVideoMuted) {
                        stopVideoStream(false)
                    }

                    // The argument is inverted: unpublish when audio-only turns on, publish when
                    // it turns off.
                    publishVideoStream((it.value as SelfPopcornParticipant), !enable)
                } else if (it.value is PopcornParticipant) {
                    // subscribeVideoStream returns without action when no video stream ID is known
                    // or the subscription already exists.
                    subscribeVideoStream((it.value as PopcornParticipant), !enable)
                }
            }
            state = state
        }
    }

    // Checked once on the calling thread and again on the task thread, because the self
    // participant can disappear in between. The method unmutes locally first and then tells the
    // server with an UNMUTE_AUDIO host command for the user's own ID.
    override fun startAudioStream() {
        if (state.selfParticipant == null) {
            Timber.e("Unable to start audio, not connected to call yet")
            return
        }

        // The permission check is done only on the calling thread, before posting.
        if (state.selfParticipant?.allowedToPublish != true) {
            Timber.e("Unable to start audio, user is not allowed to publish a/v")
            return
        }

        taskHandler?.post {
            if (state.selfParticipant == null) {
                Timber.e("Unable to start audio, not connected to call yet")
                return@post
            }

            Timber.i("Starting audio stream locally")
            // The native stream is unpaused before the participant flag changes, and
            // handleAudioPause then starts the mic streamer.
            popcorn.pauseAudioStream(false)
            handleAudioPause(state.selfParticipant!!, false, false)

            Timber.i("Sending start audio stream event")
            // Must follow handleAudioPause, which clears this flag; it makes the server's matching
            // status echo get absorbed instead of applied again.
            state.selfParticipant?.waitingForAudioMuteAction = true
            state = state

            // Even our own mute and unmute go out as a HostCommand carrying the user's own ID.
            val hostCommand = HostCommand
                .newBuilder()
                .setUserid(userID)
                .setCommand(HostCommandId.UNMUTE_AUDIO)
                .build()
            val bytes = hostCommand.toByteArray()
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.HOST_COMMAND.number, bytes)
        }
    }

    // Unlike start, this has no permission check, so it also runs for users who may not publish,
    // as it does on join.
    override fun stopAudioStream() {
        if (state.selfParticipant == null) {
            Timber.e("Unable to stop audio, not connected to call yet")
            return
        }

        taskHandler?.post {
            if (state.selfParticipant == null) {
                Timber.e("Unable to stop audio, not connected to call yet")
                return@post
            }

            Timber.i("Stopping audio stream locally")
            popcorn.pauseAudioStream(true)
            handleAudioPause(state.selfParticipant!!, true, false)

            Timber.i("Sending stop audio stream event")
            // The echo flag is set only when the user may publish; otherwise the status reply is
            // handled by the normal duplicate check in handleAudioPause.
            state.selfParticipant!!.waitingForAudioMuteAction = state.selfParticipant!!.allowedToPublish
            state = state

            val hostCommand = HostCommand
                .newBuilder()
                .setUserid(userID)
                .setCommand(HostCommandId.MUTE_AUDIO)
                .build()
            val bytes = hostCommand.toByteArray()
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.HOST_COMMAND.number, bytes)
        }
    }

    // Refuses to start in audio-only mode as well as before the join or without publish
    // permission. Otherwise it mirrors startAudioStream, with the camera streamer and
    // UNMUTE_VIDEO.
    override fun startVideoStream() {
        if (state.selfParticipant == null) {
            Timber.e("Unable to start video, not connected to call yet")
            return
        }

        // The audio-only test is done only before posting.
        if (state.audioOnlyMode) {
            Timber.e("Unable to start video, call is audio only")
            return
        }

        if (state.selfParticipant?.allowedToPublish != true) {
            Timber.e("Unable to start video, user is not allowed to publish a/v")
            return
        }

        taskHandler?.post {
            if (state.selfParticipant == null) {
                Timber.e("Unable to start video, not connected to call yet")
                return@post
            }

            Timber.i("Starting video stream locally")
            popcorn.pauseVideoStream(false)
            handleVideoPause(state.selfParticipant!!, false, false)

            Timber.i("Sending start video stream event")
            state.selfParticipant?.waitingForVideoMuteAction = true
            state = state

            val hostCommand = HostCommand
                .newBuilder()
                .setUserid(userID)
                .setCommand(HostCommandId.UNMUTE_VIDEO)
                .build()
            val bytes = hostCommand.toByteArray()
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.HOST_COMMAND.number, bytes)
        }
    }

    // Public callers always take the posted path.
    override fun stopVideoStream() {
        stopVideoStream(true)
    }

    // The async flag selects between posting to the task thread and running inline, for callers
    // already on that thread such as setAudioOnlyMode.
    private fun stopVideoStream(async: Boolean) {
        if (state.selfParticipant == null) {
            Timber.e("Unable to stop audio, not connected to call yet")
            return
        }

        if (!async) {
            stopVideoStreamInternal()
        } else {
            taskHandler?.post {
                stopVideoStreamInternal()
            }
        }
    }

    // Mirrors stopAudioStream: pause the native video, stop the camera through handleVideoPause,
    // mark the echo as expected, publish, then send MUTE_VIDEO.
    private fun stopVideoStreamInternal() {
        if (state.selfParticipant == null) {
            Timber.e("Unable to stop audio, not connected to call yet")
            return
        }

        Timber.i("Stopping video stream locally")
        popcorn.pauseVideoStream(true)
        handleVideoPause(state.selfParticipant!!, true, false)

        Timber.i("Sending stop video stream event")
        // As with audio, the echo flag is raised only for a user who is allowed to publish.
        state.selfParticipant!!.waitingForVideoMuteAction = state.selfParticipant!!.allowedToPublish
        state = state

        val hostCommand = HostCommand
            .newBuilder()
            .setUserid(userID)
            .setCommand(HostCommandId.MUTE_VIDEO)
            .build()
        val bytes = hostCommand.toByteArray()
        popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.HOST_COMMAND.number, bytes)
    }

    // A request equal to the current hold state is ignored only when the self participant exists.
    // Otherwise the hold message is sent and every participant's local audio and video flags are
    // adjusted in one posted task, followed by a single state emission.
    override fun updateOnHoldState(onHold: Boolean) {
        // Ignore duplicate on hold updates
        if ((state.selfParticipant != null) && (onHold == state.selfParticipant!!.isOnHold)) {
            Timber.w("Ignoring duplicate on hold status update")
            return
        }

        taskHandler?.post {
            Timber.i("Sending on hold state event with value $onHold")
            val bytes = UserOnHold
                .newBuilder()
                .setOnHold(onHold)
                .build()
                .toByteArray()
            // The server is told first, then the local side follows.
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.USER_ON_HOLD.number, bytes)

            for (participant in state.participants.values) {
                if (participant is SelfPopcornParticipant) {
                    // Going on hold stops playback, releases focus, and mutes any live mic and
                    // camera through the normal stop methods, which post new tasks that run after
                    // this one.
                    if (onHold) {
                        participant.audioPlayer.stop()
                        releaseAudioFocus()

                        if (!participant.isAudioMuted) {
                            Timber.i("Pausing active audio stream because user went on hold")

                            // Both flags are set before stopAudioStream runs. The posted
                            // handleAudioPause then finds isAudioMuted already true, and because
                            // didAutoMuteAudio is true it does not drop the call as a duplicate
                            // and still stops the streamer.
                            participant.didAutoMuteAudio = true
                            participant.isAudioMuted = true

                            stopAudioStream()
                        }

                        if (!participant.isVideoMuted) {
                            Timber.i("Pausing active video stream because user went on hold")
                            stopVideoStream()
                        }
                    } else {
                        // Coming off hold restarts playback and focus, and restarts the mic only
                        // if hold had muted it; a user who muted themselves stays muted.
                        participant.audioPlayer.start()
                        requestAudioFocus()

                        if (participant.didAutoMuteAudio && participant.isAudioMuted) {
                            Timber.i("Restarting previously paused audio stream")

                            participant.didAutoMuteAudio = false
                            participant.isAudioMuted = false

                            startAudioStream()
                        }
                    }

                    participant.isOnHold = onHold
                } else if (participant is PopcornParticipant) {
                    // Remote users are only flagged muted locally, with the auto flag marking that
                    // hold did it. Their video players are refreshed and stop because the self
                    // user is on hold.
                    if (onHold) {
                        if (!participant.isAudioMuted) {
                            Timber.i("Pausing active audio stream for ${participant.userID} because user went on hold")
                            participant.didAutoMuteAudio = true
                            participant.isAudioMuted = true
                        }

                        if (!participant.isVideoMuted) {
                            Timber.i("Pausing active video stream for ${participant.userID} because user went on hold")
                            refreshVideoPlayerState(participant)
                        }
                    } else {
                        // Only audio that hold muted is restored. The auto flag is then cleared
                        // for every remote user, and the player is refreshed.
                        if (participant.didAutoMuteAudio && participant.isAudioMuted) {
                            Timber.i("Restarting previously paused audio stream for ${participant.userID}")
                            participant.isAudioMuted = false
                        }

                        participant.didAutoMuteAudio = false
                        refreshVideoPlayerState(participant)
                    }
                }
            }

            state = state
        }
    }

    // Only the current host can send this. The target must be "all" or a user present in the call,
    // and the check runs on the task thread before a MUTE_AUDIO host command for that ID is sent.
    override fun forceMuteAudio(userID: String) {
        if (state.selfParticipant == null) {
            Timber.e("Unable to mute participant(s), not connected to call")
            return
        }

        taskHandler?.post {
            if (state.selfParticipant == null) {
                Timber.e("Unable to mute participant(s), not connected to call")
                return@post
            }

            // Host status is judged by comparing the initiator with the user's own ID, because the
            // initiator follows meetingHost flags from joins.
            if (state.initiator != state.userID) {
                Timber.e("Unable to mute participant(s), user is not the host")
                return@post
            }

            if (userID != "all" && !state.participants.containsKey(userID)) {
                Timber.e("Unable to mute participant, userID is not on the call")
                return@post
            }

            val command = HostCommand
                .newBuilder()
                .setUserid(userID)
                .setCommand(HostCommandId.MUTE_AUDIO)
                .build()
            Timber.d("Sending HostCommand: $command")
            val bytes = command.toByteArray()
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.HOST_COMMAND.number, bytes)
            Timber.d("Sent host command to $roomAddress in channel ${NetChannels.COMMAND.name} with messageType ${MessageType.HOST_COMMAND.name}")
        }
    }

    // Announces newly invited users to the room, with this user as the inviter and the encrypted
    // names passed through unchanged.
    override fun notifyParticipantInvited(encryptedInvitedUsernames: List<ByteArray>) {
        taskHandler?.post {
            Timber.i("Sending add to call event with ${encryptedInvitedUsernames.size} invited users")

            val bytes = AddToCallNotification
                .newBuilder()
                .setInviterUserId(userID)
                .addAllEncryptedInviteeUserNames(encryptedInvitedUsernames.map { ByteString.copyFrom(it) })
                .build()
                .toByteArray()
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.ADD_TO_CALL_NOTIFICATION.number, bytes)
        }
    }

    // Ends the call for everyone, then disconnects this client as ended externally.
    override fun endCall(quickDisconnect: Boolean) {
        Timber.i("Sending end call event")
        // Set on the calling thread before posting, so it is already true if a disconnect is
        // processed first.
        endedBySelf = true

        // The END_CALL packet is sent before closing, with an empty host secret.
        taskHandler?.post {
            val endCall = EndCall
                .newBuilder()
                .setMeetingHostSecret("")
                .build()
            popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.END_CALL.number, endCall.toByteArray())
            // The true argument sets callWasEnded, so onCallDisconnected reports both endedBySelf
            // and callWasEnded.
            disconnect(quickDisconnect, true)
        }
    }

    // A failed mic start is treated as a mute, which also sends MUTE_AUDIO, and is then reported.
    override fun onAudioSourceInitError(exception: Exception) {
        stopAudioStream()
        callStatusListener?.onAudioInitFailed(exception)
    }

    // Captured mic frames go straight to the network, on the streamer's thread.
    override fun onAudioFrame(frame: ByteArray) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        popcorn.pushAudioData(frame)
    }

    // Only forwards the error; no mute state changes.
    override fun onAudioPlayerInitError(exception: Exception) {
        callStatusListener?.onAudioPlayerFailed(exception)
    }

    // A failed camera start is treated as a video stop, which sends MUTE_VIDEO, and is then
    // reported.
    override fun onVideoSourceInitError(exception: Exception) {
        stopVideoStream()
        callStatusListener?.onVideoInitFailed(exception)
    }

    // The capture size follows the camera, while the encoded target height is fixed at 360.
    override fun onVideoSizeChanged(width: Int, height: Int) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Publishing new video capture resolution: ${width}x$height")
        popcorn.setCaptureResolution(width, height)

        // For example a 1280x720 camera with square cropping gives capture 1280x720 and target
        // 360x360; without cropping the target width is 0.
        val outWidth = if (enableSquareCroppedVideo) 360 else 0
        val outHeight = 360
        Timber.i("Publishing new video target output resolution: ${outWidth}x$outHeight")
        popcorn.setTargetResolution(outWidth, outHeight)
    }

    // The camera angle is passed through so the network can rotate the outgoing video.
    override fun onVideoRotated(angle: Int) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Publishing new video angle: $angle")
        popcorn.setRotationAngle(angle)
    }

    // Every frame is pushed, but the state is published only for the first frame, when
    // hasVideoFrame flips.
    override fun onVideoFrameAvailable(frame: ByteArray) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        popcorn.pushVideoData(frame)

        val participant = state.selfParticipant
        if (participant != null && !participant.hasVideoFrame) {
            participant.hasVideoFrame = true
            state = state
        }
    }

    // Remote video is resumed 100 ms after its player becomes visible and paused 500 ms after it
    // is hidden, and a newer change cancels the pending one. For example, hiding then showing
    // within 300 ms cancels the pause and resumes after 100 ms. Nothing happens before a video
    // subscription exists.
    override fun onVideoPlayerVisible(userID: String, visible: Boolean) {
        if (userID == this.userID) {
            return
        }

        Timber.i("$userID video player is visible: $visible")
        val participant = state.participants[userID] as? PopcornParticipant
        if (participant != null) {
            // The delayed actions use videoSubscriptionID, so nothing is scheduled until the
            // subscription exists.
            if (participant.videoSubscriptionID.isNullOrEmpty()) {
                Timber.e("Unable to adjust video, $userID videoSubscriptionID is not set")
                return
            }

            // Cancel any pending mute / unmute for this participant
            videoMuteMap.remove(userID)?.dispose()

            // Any pending action was disposed just above, so at most one delayed action per user
            // can fire.
            if (visible) {
                Timber.i("Scheduling unmuting $userID video stream")
                videoMuteMap[userID] = Observable
                    .just(userID)
                    .delay(100, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        Timber.i("Unmuting $userID video stream")
                        popcorn.pauseRemoteVideoStream(participant.videoSubscriptionID, false)
                    }, Timber::e)
            } else {
                Timber.i("Scheduling muting $userID video stream")
                videoMuteMap[userID] = Observable
                    .just(userID)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        Timber.i("Muting $userID video stream")
                        // Clearing the flag makes the next received frame republish state through
                        // onVideoReceived.
                        participant.hasVideoFrame = false
                        popcorn.pauseRemoteVideoStream(participant.videoSubscriptionID, true)
                    }, Timber::e)
            }
        }
    }

    // On API 23 and later, only TYPE_WIRED_HEADSET counts, so wired headphones without a mic are
    // not detected. Older releases use isWiredHeadsetOn.
    override fun hasWiredHeadsetConnected(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var hasWiredHeadset = false
            val deviceList: Array<AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
            for (device in deviceList) {
                if (device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    hasWiredHeadset = true
                    break
                }
            }
            hasWiredHeadset
        } else {
            audioManager.isWiredHeadsetOn
        }
    }

    override fun hasBluetoothHeadsetConnected(): Boolean {
        // Without the BLUETOOTH permission the answer is always false, so routing falls back to
        // the next choice in connect.
        if (context.checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            // The adapter must be on and the HEADSET profile must report STATE_CONNECTED; a device
            // without an adapter returns false.
            val headsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
            val hasBluetoothHeadset = adapter.isEnabled && headsetConnected

            if (hasBluetoothHeadset) {
                return true
            }
        }
        return false
    }

    // The request uses STREAM_MUSIC with AUDIOFOCUS_GAIN and the stored listener, so
    // releaseAudioFocus can match it.
    private fun requestAudioFocus() {
        Timber.i("Requesting audio focus")
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun releaseAudioFocus() {
        Timber.i("Releasing audio focus")
        audioManager.abandonAudioFocus(audioFocusChangeListener)
    }

    // Focus changes are only logged; losing focus does not mute or pause the call.
    private fun onAudioFocusChanged(focus: Int) {
        Timber.i("Audio focus changed to $focus")
    }

    // The self user gets the full capture and playback set. Its audio and, unless audio-only, its
    // video are published at once, which needs hubAddress from an accepted response. A remote user
    // gets only a video player, because all remote audio plays through the self participant's
    // player.
    private fun createNewParticipant(userID: String, encryptedUsername: ByteArray): Participant {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        Timber.i("Creating new participant $userID")

        lateinit var newParticipant: Participant

        // The leave notifier is also created here, so it exists only after the self user has
        // joined.
        if (userID == this.userID) {
            val audioPlayer = AudioPlayer(this)
            val audioStreamer = AudioStreamer(audioSource, audioFormat, this)
            val videoSource = CameraVideoSource(context)
            val videoPlayer = VideoPlayer(context, userID, this, videoBackgroundColor, showFPS)
            val videoStreamer = VideoStreamer(context, videoSource, videoPlayer, this, enableSquareCroppedVideo)
            val selfParticipant = SelfPopcornParticipant(
                userID,
                encryptedUsername,
                audioPlayer,
                audioStreamer,
                videoStreamer
            )

            // Publishing announces the stream IDs to the room at creation time, before any start
            // decision; actual capture still depends on the streamers.
            publishAudioStream(selfParticipant, true)
            if (!state.audioOnlyMode) {
                publishVideoStream(selfParticipant, true)
            }

            if (enableParticipantLeaveNotification) {
                participantLeaveNotifier = AudioNotifier(context, ASSET_PARTICIPANT_LEAVE_NOTIFICATION)
            }

            newParticipant = selfParticipant
        } else {
            // No audio objects are made for remote users.
            val videoPlayer = VideoPlayer(context, userID, this, videoBackgroundColor, showFPS)
            newParticipant = PopcornParticipant(userID, encryptedUsername, videoPlayer)
        }

        return newParticipant
    }

    // Publishing is skipped when a stream ID already exists. A null ID from the network is logged
    // and nothing is announced. Unpublishing tells both the network and the room, then clears the
    // ID so a later publish can succeed.
    private fun publishAudioStream(participant: SelfPopcornParticipant, publish: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (publish) {
            if (!participant.audioStreamID.isNullOrEmpty()) {
                Timber.e("Already published self audio")
                return
            }

            Timber.i("Attempting to publish self audio")
            // The codec name from audioFormat and the host flag decide how the network publishes
            // the stream.
            participant.audioStreamID = popcorn.publishAudioStream(hubAddress.toString(), audioFormat.codecName, isHost)
            if (participant.audioStreamID != null) {
                Timber.i("Publishing self audio stream ${participant.audioStreamID.sanitizeStreamID()}")
                val bytes = StreamPublished
                    .newBuilder()
                    .setStreamId(participant.audioStreamID!!)
                    .setType(StreamType.AUDIO)
                    .build()
                    .toByteArray()
                // The room learns about the new stream with a StreamPublished message tagged
                // AUDIO.
                popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.AV_STREAM_PUBLISHED.number, bytes)
            } else {
                Timber.e("Unable to publish self audio stream")
            }
        } else {
            val audioStreamID = participant.audioStreamID
            if (audioStreamID != null) {
                Timber.i("Unpublishing self audio stream ${audioStreamID.sanitizeStreamID()}")
                popcorn.unpublishAudioStream(audioStreamID)

                val bytes = StreamUnpublished.newBuilder().setStreamId(audioStreamID).setType(StreamType.AUDIO).build().toByteArray()
                popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.AV_STREAM_UNPUBLISHED.number, bytes)

                // Clearing the ID lets a reconnect or re-publish start fresh.
                participant.audioStreamID = null
            }
        }
    }

    // Same flow as audio, without codec or host arguments; called with false by setAudioOnlyMode
    // and releaseAll.
    private fun publishVideoStream(participant: SelfPopcornParticipant, publish: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (publish) {
            if (!participant.videoStreamID.isNullOrEmpty()) {
                Timber.e("Already published self video")
                return
            }

            participant.videoStreamID = popcorn.publishVideoStream(hubAddress.toString())
            if (participant.videoStreamID != null) {
                Timber.i("Publishing self video stream ${participant.videoStreamID.sanitizeStreamID()}")
                val bytes = StreamPublished
                    .newBuilder()
                    .setStreamId(participant.videoStreamID!!)
                    .setType(StreamType.VIDEO)
                    .build()
                    .toByteArray()
                popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.AV_STREAM_PUBLISHED.number, bytes)
            } else {
                Timber.e("Unable to publish self video stream")
            }
        } else {
            val videoStreamID = participant.videoStreamID
            if (videoStreamID != null) {
                Timber.i("Unpublishing self video stream ${videoStreamID.sanitizeStreamID()}")
                popcorn.unpublishVideoStream(videoStreamID)

                val bytes = StreamUnpublished.newBuilder().setStreamId(videoStreamID).setType(StreamType.VIDEO).build().toByteArray()
                popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.AV_STREAM_UNPUBLISHED.number, bytes)

                participant.videoStreamID = null
            }
        }
    }

    // Subscription needs a known stream ID and is skipped if a subscription ID already exists, so
    // repeat calls are harmless. Unsubscribe is skipped when the subscription ID is already null.
    // Log lines for these skips appear only with VERBOSE_LOGGING.
    private fun subscribeAudioStream(participant: PopcornParticipant, subscribe: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (subscribe) {
            if (participant.audioStreamID.isNullOrEmpty()) {
                if (VERBOSE_LOGGING) {
                    Timber.e("Unable to subscribe to audio for ${participant.userID}, missing audio stream ID")
                }
                return
            }

            if (!participant.audioSubscriptionID.isNullOrEmpty()) {
                if (VERBOSE_LOGGING) {
                    Timber.e("Already subscribed to audio for ${participant.userID}")
                }
                return
            }

            participant.audioSubscriptionID = popcorn.subscribeAudioStream(participant.audioStreamID, participant.userID)
            // The logs show only the text after the first "/", dropping the hub part; for example
            // "hub:5001/abc" logs as "abc".
            val streamID = participant.audioStreamID?.substringAfter("/")
            val subscribeID = participant.audioSubscriptionID?.substringAfter("/")
            Timber.i("Subscribed to ${participant.userID} audio stream $streamID/$subscribeID")
        } else {
            if (participant.audioSubscriptionID == null) {
                if (VERBOSE_LOGGING) {
                    Timber.e("Already unsubscribed to audio for ${participant.userID}")
                }
                return
            }

            popcorn.unsubscribeFromAudioStream(participant.audioSubscriptionID)
            participant.audioSubscriptionID = null
            Timber.i("Unsubscribed from ${participant.userID} audio stream")
        }
    }

    // Mirror of subscribeAudioStream for video. setAudioOnlyMode, processSubscribePacket and
    // processUnsubscribePacket rely on it being idempotent.
    private fun subscribeVideoStream(participant: PopcornParticipant, subscribe: Boolean) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        if (subscribe) {
            if (participant.videoStreamID.isNullOrEmpty()) {
                if (VERBOSE_LOGGING) {
                    Timber.e("Unable to subscribe to video for ${participant.userID}, missing video stream ID")
                }
                return
            }

            if (!participant.videoSubscriptionID.isNullOrEmpty()) {
                if (VERBOSE_LOGGING) {
                    Timber.e("Already subscribed to video for ${participant.userID}")
                }
                return
            }

            // The subscription ID stored here is the handle that onVideoPlayerVisible later uses
            // to pause or resume the remote video.
            participant.videoSubscriptionID = popcorn.subscribeVideoStream(participant.videoStreamID, participant.userID)
            val streamID = participant.videoStreamID?.substringAfter("/")
            val subscribeID = participant.videoSubscriptionID?.substringAfter("/")
            Timber.i("Subscribed to ${participant.userID} video stream $streamID/$subscribeID")
        } else {
            if (participant.videoSubscriptionID == null) {
                if (VERBOSE_LOGGING) {
                    Timber.e("Already unsubscribed to video for ${participant.userID}")
                }
                return
            }

            popcorn.unsubscribeFromVideoStream(participant.videoSubscriptionID)
            participant.videoSubscriptionID = null
            Timber.i("Unsubscribed from ${participant.userID} video stream")
        }
    }

    // The player is stopped if the self user is on hold, the call is audio-only, or the
    // participant is video-muted, checked in that order; otherwise it is started.
    private fun refreshVideoPlayerState(participant: PopcornParticipant) {
        val selfParticipant = state.selfParticipant
        if (selfParticipant != null && selfParticipant.isOnHold) {
            participant.videoPlayer.stop()
        } else if (state.audioOnlyMode) {
            participant.videoPlayer.stop()
        } else if (participant.isVideoMuted) {
            participant.videoPlayer.stop()
        } else if (!participant.isVideoMuted) {
            participant.videoPlayer.start()
        }
    }

    // Asks the room to stream connection stats: the long format when fullStats is true (the join
    // passes enableVideoStats) and the short format otherwise. The replies arrive as
    // CONNECTION_STATUS packets.
    private fun subscribeToStatUpdates(fullStats: Boolean) {
        Timber.i("Subscribing to network stats. Full status: $fullStats")

        val request = if (fullStats) {
            ConnectionStatusRequest.RequestType.SUB_LONG_FORMAT
        } else {
            ConnectionStatusRequest.RequestType.SUB_SHORT_FORMAT
        }
        val bytes = ConnectionStatusRequest
            .newBuilder()
            .setRequest(request)
            .build()
            .toByteArray()

        popcorn.sendTo(roomAddress.toString(), NetChannels.SERVICE.value, MessageType.CONNECTION_STATUS_REQUEST.number, bytes)
    }

    // Releases the participant's local media objects first, then its network side. A remote user
    // is unsubscribed from both streams and the self user unpublishes both, which needs popcorn to
    // still exist.
    private fun releaseAll(target: Participant) {
        if (Thread.currentThread().id == mainLooper.thread.id) {
            Timber.e("Function is running on main thread!")
        }

        // Runs for every participant type before any network cleanup.
        target.release()
        if (target is PopcornParticipant) {
            Timber.i("Releasing participant ${target.userID} resources")
            subscribeAudioStream(target, false)
            subscribeVideoStream(target, false)
        } else if (target is SelfPopcornParticipant) {
            Timber.i("Releasing self participant resources")
            publishAudioStream(target, false)
            publishVideoStream(target, false)
        }
    }

    // Names of notification sound assets used with AudioNotifier, plus the monitor ID for the
    // user's own stream.
    companion object {
        private const val ASSET_PARTICIPANT_JOIN_NOTIFICATION = "participant_join.mp3"
        /**
         * Passed to AudioNotifier when the self participant is created and
         * enableParticipantLeaveNotification is set.
         */
        private const val ASSET_PARTICIPANT_LEAVE_NOTIFICATION = "participant_leave.mp3"

        /**
         * User ID that Popcorn reports in monitor events for our own stream
         */
        private const val MONITOR_SELF_USER_ID = "OwnAVStream"
    }
}
