/*
 * Runs the client side of calls: it starts new calls through the REST API, joins existing ones
 * from stored call-start messages, and holds one incoming ring as pendingCallInfo until it is
 * answered, ignored, rejected, silenced or times out. Every join goes through joinCall and then
 * performJoinCall, which sets activeCallInfo before connecting, because the connection callbacks
 * (onCallConnected, onCallStateUpdated, onCallDisconnected, onCallFailed) dereference it with !!.
 * releaseCall clears that state, the listener and both timeout Runnables on the main-looper
 * handler. Call messages (start, silent ring, summary) are built here, and
 * processIncomingCallMessage and processOutgoingCallMessage apply them to conversations.
 * refreshAllActiveCallMessages checks local call bubbles against the server's call status and
 * closes stale ones.
 */
package com.selrofen.calling

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import com.google.protobuf.ByteString
import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.NPLCrypto
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenHashHelper
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.calling.connection.Call
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.connection.CallStatus
import com.selrofen.calling.participant.Participant
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.model.CallDomain
import com.selrofen.networking.model.DoSSOReauthRequest
import com.selrofen.networking.model.GetCallStatusRequest
import com.selrofen.networking.model.StartCallRequest
import com.selrofen.proto.MessageProto
import com.selrofen.proto.MessageProto.MessageBody.parseFrom
import com.selrofen.repository.MessageRepository
import com.selrofen.session.Session
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.disposeBy
import com.selrofen.util.domain
import com.selrofen.util.logNetworkError
import com.selrofen.util.toCallingCerts
import com.selrofen.util.toRoomType

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * activeCall, isOnCall, isShuttingDown, isCallingSupported and the connection-level joinCall
 * overload are not declared in this class and come from its supertypes. Every flow below works
 * through them.
 */
class SelrofenCallManagerImpl(
    private val context: Context,
    private val appClock: SelrofenAppClock,
    private val networkClient: NetworkClient,
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository,
    private val session: Session
) : PopcornCallManager(context), SelrofenCallManager {
    init {
        Timber.i("Initializing SelrofenCallManager")
        SelrofenCore.eventBus.register(this)
    }

    /**
     * Holds at most one incoming ring. It is set only by processIncomingCallMessage, which ignores
     * new call starts while it is non-null. It is cleared by answer, ignore or reject, by a
     * matching silence or summary message, or when refreshAllActiveCallMessages finds its event
     * stale.
     */
    override var pendingCallInfo: PendingCallInfo? = null
        private set

    /**
     * Set in performJoinCall before the connection starts. It is replaced through copy() when a
     * 1:1 call times out or the server message ID arrives, and cleared by releaseCall or by a
     * failed join. The connection callbacks assume it is non-null while a call exists.
     */
    override var activeCallInfo: ActiveCallInfo? = null
        private set

    /**
     * releaseCall sets this to null, so a UI that wants events for the next call must register
     * again through setActiveCallEventListener.
     */
    private var activeCallListener: SelrofenCallEventListener? = null
    /**
     * Used only by performStartNewCall: when non-null it replaces the server-given host (and the
     * IPv6 host for the next field). Joining an existing call ignores it.
     */
    private var manualHostAddress: String? = null
    private var manualHostV6Address: String? = null
    /**
     * Runs both timeout Runnables on the main thread. removeCallbacks only cancels the exact
     * Runnable instance that was posted, which is why the tasks are kept as fields.
     */
    private val ringerHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only between startOutgoingRinger and stopOutgoingRinger. stopOutgoingRinger
     * releases it and sets it back to null.
     */
    private var outgoingRingerMediaPlayer: MediaPlayer? = null

    override fun hasPendingCall(): Boolean {
        return pendingCallInfo != null
    }

    /**
     * The values persist until the next call to this method. Passing null for either value
     * restores the server-given host for that address family.
     */
    override fun setManualHostValues(hostAddress: String?, hostV6Address: String?) {
        this.manualHostAddress = hostAddress
        this.manualHostV6Address = hostV6Address
    }

    override val manualHostValues: Pair<String?, String?> get() {
        return Pair(manualHostAddress, manualHostV6Address)
    }

    /**
     * Posted RINGER_TIMEOUT_SECONDS (30 s) after a ring is stored. An unanswered ring is treated
     * exactly like ignorePendingCall: the notification is cancelled and a silent-ring message goes
     * to our other devices.
     */
    private val incomingCallTimeoutTask = Runnable {
        Timber.i("Incoming call timed out, ignoring")
        ignorePendingCall()
    }

    /**
     * Posted when a 1:1 non-invite call connects. It always stops the outgoing ringer. It ends the
     * call as missed only when we started it and nobody else has joined.
     */
    private val outgoingChatCallTimeoutTask = Runnable {
        stopOutgoingRinger()

        if (activeCallInfo?.startedCall != true) {
            return@Runnable
        }

        val call = activeCall
        // With no call the count falls back to 0. If the callee has answered, the state usually
        // lists 2 participants, so the task returns without ending anything.
        val userCount = call?.state?.participants?.size ?: 0
        if (userCount > 1) {
            return@Runnable
        }

        // Setting callTimedOut before disconnecting matters: onCallDisconnected reads the flag to
        // send a MISSED summary with duration 0 and to report onCallMissed instead of a normal
        // disconnect.
        if (activeCallInfo?.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            Timber.i("Outgoing 1:1 call timed out, treating call as missed")
            activeCallInfo = activeCallInfo?.copy(callTimedOut = true)
            disconnectFromActiveCall()
        }
    }

    /**
     * The checks run in a fixed order, so the first matching condition decides the error. For
     * example, a user who is on a call and also on a telephony call gets USER_ON_CALL. NO_ERROR is
     * returned only when every check passes.
     */
    private fun canJoinCall(): CallError {
        if (!isCallingSupported) {
            Timber.e("Calling is not supported")
            return CallError.UNSUPPORTED
        }

        if (isOnCall) {
            Timber.e("User is already on a Selrofen call")
            return CallError.USER_ON_CALL
        }

        if (isOnTelephonyCall) {
            Timber.e("User is already on a Telephony call")
            return CallError.USER_ON_PHONE_CALL
        }

        if (isOnExternalVoipCall) {
            Timber.e("User is already on a Voip call")
            return CallError.USER_ON_VOIP_CALL
        }

        if (isShuttingDown) {
            Timber.e("Call is still shutting down")
            return CallError.PREVIOUS_CALL_ENDING
        }

        return CallError.NO_ERROR
    }

    /**
     * Stops the ring timeout and notification first, then consumes the pending ring and joins with
     * startedCall=false and joinedCall=true. If the ring has already expired or been cleared, it
     * returns MISSED_CALL without joining.
     */
    override fun answerPendingCall(
        useTCPCalling: Boolean,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean
    ): CallError {
        Timber.d("Answering pending call")
        ringerHandler.removeCallbacks(incomingCallTimeoutTask)
        SelrofenCore.getNotificationManager().cancelIncomingCall()
        val pendingCallInfo = pendingCallInfo
        if (pendingCallInfo != null) {
            // Clearing the field before joining means a second answer, or a timeout that fires
            // during the blocking join, finds nothing pending and cannot act on the same ring
            // twice.
            this.pendingCallInfo = null
            // The silent-ring message goes only to our own user, so our other devices stop
            // ringing. It is sent before the join result is known, so they stop even if joining
            // fails.
            sendCallDismissMessage(pendingCallInfo.vGroupID, pendingCallInfo.messageID)
            // The stored message ID and call key come from the received start message, so this
            // device joins with the same key as the others. startedCall=false makes joinCall run
            // the SSO reauth check.
            return joinCall(
                pendingCallInfo.vGroupID,
                pendingCallInfo.eventID,
                pendingCallInfo.messageID,
                pendingCallInfo.initiator,
                false,
                true,
                pendingCallInfo.isInvite,
                pendingCallInfo.domain,
                pendingCallInfo.isFederated,
                pendingCallInfo.hostAddress,
                pendingCallInfo.hostV6Address,
                pendingCallInfo.callKey,
                pendingCallInfo.certs,
                useTCPCalling,
                audioOnly,
                startWithAudio,
                startWithVideo,
                pendingCallInfo.hostVGroupId
            )
        }

        return CallError.MISSED_CALL
    }

    /**
     * Runs the same steps as rejectPendingCall; only the log text differs. It returns
     * UNKNOWN_ERROR when no ring is pending, for example after the timeout task has already
     * ignored it.
     */
    override fun ignorePendingCall(): CallError {
        Timber.d("Ignoring pending call")
        ringerHandler.removeCallbacks(incomingCallTimeoutTask)
        SelrofenCore.getNotificationManager().cancelIncomingCall()
        val pendingCallInfo = pendingCallInfo
        if (pendingCallInfo != null) {
            this.pendingCallInfo = null
            sendCallDismissMessage(pendingCallInfo.vGroupID, pendingCallInfo.messageID)
            return CallError.NO_ERROR
        }

        return CallError.UNKNOWN_ERROR
    }

    override fun rejectPendingCall(): CallError {
        Timber.i("Rejecting pending call")
        ringerHandler.removeCallbacks(incomingCallTimeoutTask)
        SelrofenCore.getNotificationManager().cancelIncomingCall()
        val pendingCallInfo = pendingCallInfo
        if (pendingCallInfo != null) {
            this.pendingCallInfo = null
            sendCallDismissMessage(pendingCallInfo.vGroupID, pendingCallInfo.messageID)
            return CallError.NO_ERROR
        }

        return CallError.UNKNOWN_ERROR
    }

    /**
     * SSO sessions must pass doSSOReauth before starting. The later joinCall passes
     * startedCall=true, so reauth is not repeated there, but canJoinCall is checked a second time.
     */
    override fun startNewCall(
        vGroupID: String,
        participants: List<String>,
        useTCPCalling: Boolean,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean
    ): CallError {
        val error = canJoinCall()
        if (error != CallError.NO_ERROR) {
            return error
        }

        return if (session.isSSO && !doSSOReauth()) {
            Timber.e("SSO reauth failed")
            CallError.SSO_REAUTH
        } else {
            performStartNewCall(
                vGroupID,
                participants,
                useTCPCalling,
                audioOnly,
                startWithAudio,
                startWithVideo
            )
        }
    }

    /**
     * Asks the server to start a call, then joins it as the host. The v3 or legacy endpoint is
     * chosen by session.callApiVersion. messageID is null and the call key is generated in
     * performJoinCall. Any unexpected exception is reported and mapped to UNKNOWN_ERROR.
     */
    private fun performStartNewCall(
        vGroupID: String,
        participants: List<String>,
        useTCPCalling: Boolean,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean
    ): CallError {
        return try {
            // The listener is told the call is connecting before the network round-trip.
            // performJoinCall does not repeat this for started calls.
            activeCallListener?.onCallConnecting()

            val startCallRequest = StartCallRequest(
                participants,
                vGroupID
            )

            // blockingGet blocks the calling thread. This inner catch maps transport failures to
            // NETWORK_ERROR, and its return leaves performStartNewCall directly, so the outer
            // catch only handles other failures.
            val response = try {
                if (session.callApiVersion >= 3) {
                    networkClient.selrofenRestAPI.startCall(startCallRequest).blockingGet()
                } else {
                    networkClient.selrofenRestAPI.startCallLegacy(startCallRequest).blockingGet()
                }
            } catch (ex: Exception) {
                Timber.e("Failed to reach the server")
                logNetworkError(ex)
                return CallError.NETWORK_ERROR
            }

            // A server that responds with any code other than NO_ERROR is also reported to the
            // caller as NETWORK_ERROR.
            if (response.apiCode != SelrofenAPICode.NO_ERROR) {
                Timber.e("Server returned an error: ${response.apiCode}")
                return CallError.NETWORK_ERROR
            }

            Timber.i("Call is federated: ${response.isFederated}")

            // A domain from the server takes precedence. Otherwise the domain is derived from the
            // session user. The chosen value is stored in activeCallInfo and later written into
            // the start messages.
            val domain: String?
            if (response.domain != null) {
                Timber.i("Using server given domain")
                Timber.d("Using server given domain: ${response.domain}")
                domain = response.domain
            } else {
                Timber.i("Using local domain")
                Timber.d("Using local domain: ${session.user.domain()}")
                domain = session.user.domain()
            }

            // Manual overrides win over server values. The IPv6 address falls back to an empty
            // string, so it is never null from here on, while the IPv4 host may still be null.
            val hostAddress: String? = manualHostAddress ?: response.state.host
            val hostV6Address: String = manualHostV6Address ?: response.state.hostV6 ?: ""
            // Locally configured certs come first, then the single server cert, then the server
            // cert list. Duplicates are allowed here because performJoinCall removes them with
            // distinct().
            val certs = arrayListOf<String>().apply {
                addAll(networkClient.config.server.certificates)
                Timber.i("Using ${size} local certs")
                if (!response.certificate.isNullOrEmpty()) {
                    Timber.i("Using server given cert for this call")
                    add(response.certificate!!)
                }
                if (!response.certificates.isNullOrEmpty()) {
                    Timber.i("Using server given certs for this call")
                    addAll(response.certificates!!)
                }
            }

            // We join as initiator (our own usernameHash) with startedCall=true and
            // joinedCall=false. These flags make onCallConnected send the start message and, for
            // 1:1 chats, start the outgoing ringer. The call is hosted in vGroupID itself.
            val result = joinCall(
                vGroupID,
                response.state.eventID,
                null,
                session.usernameHash,
                true,
                false,
                false,
                domain,
                response.isFederated,
                hostAddress,
                hostV6Address,
                null,
                certs,
                useTCPCalling,
                audioOnly,
                startWithAudio,
                startWithVideo,
                vGroupID
            )

            // The tracked analytics event starts only on a successful join. onCallDisconnected and
            // onCallFailed stop it.
            if (result == CallError.NO_ERROR) {
                SelrofenAnalytics.startTrackedEvent(context.getString(R.string.countly_room_start_call))
            }

            result
        } catch (ex: Exception) {
            SelrofenBugReporter.report(ex)
            Timber.e(ex)
            CallError.UNKNOWN_ERROR
        }
    }

    /**
     * Joins a call that already has a start message stored locally. If the event is the one
     * currently ringing, it answers that ring instead, so our other devices also get the
     * silent-ring message.
     */
    override fun joinExistingCall(
        vGroupID: String,
        eventID: String,
        useTCPCalling: Boolean,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean
    ): CallError {
        val error = canJoinCall()
        if (error != CallError.NO_ERROR) {
            return error
        }

        if (eventID == pendingCallInfo?.eventID) {
            ringerHandler.removeCallbacks(incomingCallTimeoutTask)
            return answerPendingCall(
                useTCPCalling,
                audioOnly,
                startWithAudio,
                startWithVideo
            )
        } else {
            // firstOrError throws when the repository emits nothing. That exception and any other
            // lookup failure become UNKNOWN_ERROR.
            val messageInterface = try {
                messageRepository.getActiveCallMessages(vGroupID, eventID, false)
                    .firstOrError()
                    .blockingGet()
            } catch (ex: Exception) {
                Timber.e(ex)
                return CallError.UNKNOWN_ERROR
            }

            if (messageInterface == null) {
                Timber.e("Message does not exist")
                return CallError.UNKNOWN_ERROR
            }

            return try {
                // The stored payload must contain a call message with start info. A message
                // without it cannot provide a host, key or certs and yields UNKNOWN_ERROR.
                val messageBody = parseFrom(messageInterface.messagePayload)
                if (!messageBody.hasCallmessage()) {
                    Timber.e("Message does not contain call info")
                    return CallError.UNKNOWN_ERROR
                } else if (!messageBody.callmessage.hasStartInfo()) {
                    Timber.e("Message does not contain call start info")
                    return CallError.UNKNOWN_ERROR
                } else {
                    val startInfo = messageBody.callmessage.startInfo
                    // A message we sent ourselves that is not an invite means we started this
                    // call, so it is rejoined with startedCall=true. That skips SSO reauth.
                    // Because joinedCall is also true, onCallConnected does not send a second
                    // start message.
                    val isOutbox = (messageInterface.sender.isSelf && !startInfo.hasInviteMsgId())
                    val result = joinCall(
                        messageInterface.vGroupId,
                        startInfo.eventID,
                        messageInterface.srvMsgID,
                        messageInterface.sender.serverIdHash,
                        isOutbox,
                        true,
                        startInfo.hasInviteMsgId(),
                        startInfo.domain,
                        startInfo.isFederated,
                        startInfo.hostIP,
                        startInfo.hostipvSix,
                        startInfo.meetingKey.toByteArray(),
                        startInfo.certificatesList,
                        useTCPCalling,
                        audioOnly,
                        startWithAudio,
                        startWithVideo,
                        startInfo.vGroupID
                    )

                    if (result == CallError.NO_ERROR) {
                        SelrofenAnalytics.logEvent(context.getString(R.string.countly_room_join_call))
                    }

                    result
                }
            } catch (ex: Exception) {
                Timber.e(ex)
                CallError.UNKNOWN_ERROR
            }
        }
    }

    /**
     * canJoinCall is repeated here because answerPendingCall reaches this method without any
     * earlier check. SSO reauth is skipped for started calls because startNewCall already
     * performed it.
     */
    private fun joinCall(
        vGroupID: String,
        eventID: String,
        messageID: String?,
        initiator: String,
        startedCall: Boolean,
        joinedCall: Boolean,
        isInvite: Boolean,
        domain: String?,
        isFederated: Boolean,
        hostAddress: String?,
        hostV6Address: String?,
        callKey: ByteArray?,
        certs: List<String>,
        useTCPCalling: Boolean,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean,
        hostVGroupId: String?
    ): CallError {
        val error = canJoinCall()
        if (error != CallError.NO_ERROR) {
            return error
        }

        return if (!startedCall && session.isSSO && !doSSOReauth()) {
            Timber.e("SSO reauth failed")
            CallError.SSO_REAUTH
        } else {
            performJoinCall(
                vGroupID,
                eventID,
                messageID,
                initiator,
                startedCall,
                joinedCall,
                isInvite,
                domain,
                isFederated,
                hostAddress,
                hostV6Address,
                callKey,
                certs,
                useTCPCalling,
                audioOnly,
                startWithAudio,
                startWithVideo,
                hostVGroupId
            )
        }
    }

    /**
     * Prepares the call's crypto state and activeCallInfo, picks the address and certs (proxied or
     * direct), then connects through the supertype's joinCall. It returns that result, or
     * UNKNOWN_ERROR if anything throws, including a null or colon-less hostAddress on the proxy
     * path.
     */
    private fun performJoinCall(
        vGroupID: String,
        eventID: String,
        messageID: String?,
        initiator: String,
        startedCall: Boolean,
        joinedCall: Boolean,
        isInvite: Boolean,
        domain: String?,
        isFederated: Boolean,
        hostAddress: String?,
        hostV6Address: String?,
        callKey: ByteArray?,
        certs: List<String>,
        useTCPCalling: Boolean,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean,
        hostVGroupId: String?
    ): CallError {
        return try {
            // The initializeCall here is paired with NPLCrypto.endCall, either on a failed join
            // below or later in releaseCall.
            NPLCrypto.initializeCall()
            // Joining reuses the key carried by the start or invite message. Starting generates a
            // fresh key, which sendCallStartMessage then distributes so every participant holds
            // the same one.
            val key = callKey ?: NPLCrypto.genKey()
            // The converted, de-duplicated certs stored in activeCallInfo are the ones later
            // written into start and invite messages. If no certs were passed in, the local server
            // certs are used instead.
            val callingCerts = if (certs.isNotEmpty()) {
                certs.toCallingCerts().distinct().also {
                    Timber.i("Using ${it.size} provided calling certs")
                }
            } else {
                networkClient.config.server.certificates.toCallingCerts().distinct().also {
                    Timber.i("Using ${it.size} local calling certs because none were provided")
                }
            }
            for ((index, cert) in callingCerts.withIndex()) {
                Timber.d("Caching cert $index: $cert")
            }

            // Stored before connecting so that callbacks fired during or after connection can read
            // it. A new call has no message ID yet, so "" is stored until
            // processOutgoingCallMessage copies in the server's ID.
            activeCallInfo = ActiveCallInfo(
                vGroupID = vGroupID,
                hostVGroupId = hostVGroupId,
                eventID = eventID,
                startedCall = startedCall,
                joinedCall = joinedCall,
                domain = domain,
                isFederated = isFederated,
                hostAddress = hostAddress,
                hostV6Address = hostV6Address,
                callKey = key,
                certs = callingCerts,
                messageID = messageID ?: "",
                isInvite = isInvite
            )

            val config = SelrofenCore.getDeviceConfig()
            val callingServers = config.availableCallingServerList
            val audioChannelSize = session.settings.networkID
            // The username is encrypted with the call key. getOrCreateUser decodes participants'
            // encrypted usernames with the same key.
            val encryptedUsername = NPLCrypto.encodeContactData(
                session.username!!.toByteArray(),
                key
            )
            val encryptFunctionPtr = NPLCrypto.encryptDataPtr()
            val decryptFunctionPtr = NPLCrypto.decryptDataPtr()
            val isProxyEnabled = networkClient.proxy != null
            val proxyPort = networkClient.proxy?.socksPort ?: -1
            val encryptionHelper = SelrofenCallEncryptionHelper(key)

            // Non-federated calls with configured calling servers are routed through a random
            // calling server, keeping only the port from hostAddress. For example, a hostAddress
            // ending in ":5000" becomes "<chosen server>:5000". A hostAddress without ":" throws
            // here.
            val useProxyServer = !isFederated && callingServers.isNotEmpty()
            val address = if (useProxyServer) {
                "${callingServers.random()}:${hostAddress!!.split(":")[1]}".also {
                    Timber.d("Overriding call address with proxy server $it")
                }
            } else {
                hostAddress
            }

            // Uses the same condition as useProxyServer: on the proxy path the IPv6 address is
            // blanked, so only the proxy's IPv4 address is dialed.
            val v6Address = if (!isFederated && callingServers.isNotEmpty()) {
                ""
            } else {
                hostV6Address
            }

            // Proxied connections use the locally configured certs. Direct connections use the
            // certs passed into this call.
            val finalCerts = if (useProxyServer) {
                networkClient.config.server.certificates.toCallingCerts().distinct().also {
                    Timber.i("Connecting with ${it.size} local calling certs because a proxy is being used")
                }
            } else {
                certs.toCallingCerts().distinct().also {
                    Timber.i("Connecting with ${it.size} provided calling certs")
                }
            }
            for ((index, cert) in finalCerts.withIndex()) {
                Timber.d("Connecting with cert $index: $cert")
            }

            Timber.i("Joining call $eventID")
            Timber.d("Joining call at $address / $v6Address")

            // Calls the supertype's connection-level overload with the resolved address, certs,
            // crypto function pointers and proxy settings. Its CallError becomes this method's
            // result.
            val result = joinCall(
                eventID,
                initiator,
                startedCall,
                address!!,
                v6Address ?: "",
                finalCerts,
                audioChannelSize,
                session.usernameHash,
                encryptedUsername,
                audioOnly,
                startWithAudio,
                startWithVideo,
                encryptionHelper,
                encryptFunctionPtr,
                decryptFunctionPtr,
                isProxyEnabled,
                proxyPort,
                SelrofenCore.useWarpProxy,
                useTCPCalling
            )

            // On success, only joins fire onCallConnecting here, because performStartNewCall
            // already fired it for started calls. On failure the crypto state is ended and
            // activeCallInfo cleared, so no later callback sees a stale call.
            if (result == CallError.NO_ERROR) {
                if (!startedCall) {
                    activeCallListener?.onCallConnecting()
                }
            } else {
                Timber.e("Unable to start call")
                NPLCrypto.endCall()
                activeCallInfo = null
            }

            return result
        } catch (ex: Exception) {
            Timber.e(ex)
            CallError.UNKNOWN_ERROR
        }
    }

    /**
     * Blocks on the reauth request. A network failure counts as success (true), so being unable to
     * reach the server does not block calling. Only API codes 56 and 57 make it return false.
     */
    private fun doSSOReauth(): Boolean {
        val request = DoSSOReauthRequest()
        val response = try {
            networkClient.selrofenRestAPI.doSSOReauth(request).blockingGet()
        } catch (ex: Exception) {
            logNetworkError(ex)
            return true
        }

        return response.apiCode != 56 && response.apiCode != 57
    }

    /**
     * Ends the call for everyone when we are the initiator, or when it is a private chat with at
     * most 2 participants. Otherwise it only leaves the call. For example, a callee hanging up a
     * 1:1 call ends it, while a guest in a group call just disconnects.
     */
    override fun disconnectFromActiveCall(quickDisconnect: Boolean) {
        val call = activeCall ?: return
        val state = call.state
        val wasManuallyDisconnected = activeCallInfo!!.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT
        if (state.initiator == state.userID || (wasManuallyDisconnected && state.participants.size <= 2)) {
            Timber.i("Ending active call")
            activeCall?.endCall(quickDisconnect)
        } else {
            Timber.i("Disconnecting from active call")
            activeCall?.disconnect(quickDisconnect)
        }
    }

    /**
     * A newly attached listener gets the current connection status replayed, plus the full state,
     * so a UI that attaches mid-call is brought up to date. Setting the same listener again
     * replays nothing. Setting null replays nothing because every call is null-safe.
     */
    override fun setActiveCallEventListener(listener: SelrofenCallEventListener?) {
        val shouldUpdateState = activeCallListener != listener
        activeCallListener = listener
        val call = activeCall
        if (call != null && shouldUpdateState) {
            Timber.i("Updating listener's connection state")
            when (call.state.status) {
                CallStatus.CONNECTING -> {
                    activeCallListener?.onCallConnecting()
                }
                CallStatus.CONNECTED -> {
                    activeCallListener?.onCallConnected(call.state)
                }
                CallStatus.DISCONNECTED -> {
                    activeCallListener?.onCallDisconnected(call.state)
                }
                CallStatus.RECONNECTING -> {
                    activeCallListener?.onCallReconnecting(call.state)
                }
                else -> {
                    /* no-op */
                }
            }
            activeCallListener?.onCallStateUpdated(call.state)
        }
    }

    /**
     * Does nothing for a blank vGroupID or an empty user list. It first prefers the call we are
     * connected to, then the oldest active call message in this conversation, and otherwise sends
     * invite messages that point at that message.
     */
    override fun inviteUsersToConversationCall(userIDHashes: List<String>, vGroupID: String) {
        if (!vGroupID.isBlank() && userIDHashes.isNotEmpty()) {
            // Get the existing call ID if on a call
            if (isOnCall && activeCallInfo?.hostVGroupId == vGroupID) {
                // We are already on the call hosted by this conversation, so the users are added
                // to the live call, which also notifies the connected participants.
                this.inviteUsersToConnectedCall(userIDHashes)
                return
            }

            // Find the oldest active call message in the selected convo
            val activeCallMessage = getActiveCallMessages(vGroupID)
                .minByOrNull { it.fullTimestampMicros() }

            // If none exist, then return
            if (activeCallMessage == null) {
                Timber.d("No active call message found for the convo<$vGroupID> to invite user")
                return
            }

            // Get the call start info from that active call message
            val messageBody = parseFrom(activeCallMessage.messagePayload);
            // The start info is read without has-checks. protobuf-java returns default instances
            // for absent sub-messages, so the invite would then carry empty field values.
            val callInfo = messageBody.callmessage.startInfo

            // If on an ongoing call via different convo, try to add them to the call
            if (isOnCall && activeCallInfo?.eventID == callInfo.eventID) {
                this.inviteUsersToConnectedCall(userIDHashes)
                return
            }

            // Or else send a invite to the last active call
            val sentUserList = sendInviteToCallMessages(
                activeCallMessage.srvMsgID,
                callInfo.eventID,
                callInfo.meetingKey,
                callInfo.domain,
                callInfo.isFederated,
                callInfo.hostIP,
                callInfo.hostipvSix,
                callInfo.certificatesList,
                callInfo.vGroupID,
                userIDHashes
            )
            Timber.d("Invited ${sentUserList.joinToString(",")} to the active convo call<${activeCallMessage.srvMsgID}")
        }
    }

    /**
     * Does nothing when not on a call. It sends invite messages built from activeCallInfo, informs
     * the live call, records the users in addedUsers and logs an analytics event. messageID may
     * still be "" if the server has not yet assigned one to our start message.
     */
    override fun inviteUsersToConnectedCall(userIDHashes: List<String>) {
        if (!isOnCall) {
            return
        }

        val callInfo = activeCallInfo
        if (callInfo != null) {
            val activeCallID = ByteString.copyFrom(callInfo.callKey)

            val serverIdHashes = sendInviteToCallMessages(
                callInfo.messageID,
                callInfo.eventID,
                activeCallID,
                callInfo.domain,
                callInfo.isFederated,
                callInfo.hostAddress,
                callInfo.hostV6Address,
                callInfo.certs,
                callInfo.hostVGroupId,
                userIDHashes
            )

            Timber.d("Invited ${serverIdHashes.joinToString(",")} to the connected call")
            // sendInviteToCallMessages returns account aliases. Each one is encrypted with the
            // call key, which lets onUsersInvitedToCall on other participants decode it as a
            // username.
            val key = callInfo.callKey
            val encryptedUserIdHashes = serverIdHashes.map { hash ->
                NPLCrypto.encodeContactData(hash.toByteArray(), key)
            }
            activeCall?.notifyParticipantInvited(encryptedUserIdHashes)

            // Every requested hash is recorded, including users without an account, and duplicates
            // are skipped. sendCallEndedMessage later sends its summary to these users over 1:1
            // conversations.
            for (userIDHash in userIDHashes) {
                if (!callInfo.addedUsers.contains(userIDHash)) {
                    callInfo.addedUsers.add(userIDHash)
                }
            }

            SelrofenAnalytics.logEvent(context.getString(R.string.countly_invited_user_to_call))
        }
    }

    /**
     * Starts as true, so the first unmuted-video state starts the video analytics event. It is
     * updated on every state update and read at disconnect or failure to stop an event that is
     * still running.
     */
    private var previousVideoMuted = true

    /**
     * Sends the start message only for a fresh outgoing call: we started it, did not rejoin our
     * own message, and this is not a reconnect. It also posts the background-call notification,
     * and for 1:1 non-invite calls it starts the ringer and the missed-call timeout.
     */
    override fun onCallConnected(call: Call, didReconnect: Boolean) {
        super.onCallConnected(call, didReconnect)
        Timber.d("Call connected with state: ${call.state}")
        if (activeCallInfo!!.startedCall && !activeCallInfo!!.joinedCall && !didReconnect) {
            sendCallStartMessage(activeCallInfo!!.vGroupID)
        }
        // The conversation must exist in the repository; a missing conversation throws at the !!.
        // The notification marks the call as ours when the state's initiator equals our user ID.
        SelrofenCore.getNotificationManager().notifyBackgroundCall(
            convoRepository[activeCallInfo!!.vGroupID]!!, call.state.eventID, call.state.startTime,
            call.state.initiator == call.state.userID
        )
        if (!activeCallInfo!!.isInvite && activeCallInfo!!.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT &&
            activeCallInfo!!.startedCall && !activeCallInfo!!.joinedCall && !didReconnect
        ) {
            startOutgoingRinger()
        }
        // The timeout is also posted on reconnects and joins. The task itself only acts when
        // activeCallInfo.startedCall is true and at most one participant is present.
        if (!activeCallInfo!!.isInvite && activeCallInfo!!.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            Timber.i("Starting outgoing call timeout task")
            ringerHandler.postDelayed(
                outgoingChatCallTimeoutTask,
                TimeUnit.SECONDS.toMillis(RINGER_TIMEOUT_SECONDS)
            )
        }
        activeCallListener?.onCallConnected(call.state)
    }

    /**
     * Ignored when no call info exists. It cancels the 1:1 ringer and timeout once a second
     * participant appears, emits reconnecting and connected only on status edges, and tracks video
     * analytics on mute changes.
     */
    override fun onCallStateUpdated(state: CallState, previousState: CallState?) {
        if (activeCallInfo == null) {
            return
        }

        if (activeCallInfo!!.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT && state.participants.size >= 2) {
            Timber.i("Cancelling call timeout task because user joined")
            stopOutgoingRinger()
            ringerHandler.removeCallbacks(outgoingChatCallTimeoutTask)
        }

        // A null previous state counts as not reconnecting, so a first state already in
        // RECONNECTING still notifies the listener.
        if (previousState?.status != CallStatus.RECONNECTING && state.status == CallStatus.RECONNECTING) {
            Timber.i("Transitioning to reconnecting state")
            activeCallListener?.onCallReconnecting(state)
        }
        if (previousState?.status == CallStatus.RECONNECTING && state.status == CallStatus.CONNECTED) {
            Timber.i("Transitioning back to connected state")
            activeCallListener?.onCallConnected(state)
        }
        // Example: previousVideoMuted=true and the new state has video unmuted, so the tracked
        // event starts. The next state with video muted stops it. Equal values on both sides do
        // nothing.
        if (state.selfParticipant != null) {
            if (previousVideoMuted && !state.selfParticipant!!.isVideoMuted) {
                SelrofenAnalytics.startTrackedEvent(context.getString(R.string.countly_video_chat))
            } else if (!previousVideoMuted && state.selfParticipant!!.isVideoMuted) {
                SelrofenAnalytics.stopTrackedEvent(context.getString(R.string.countly_video_chat))
            }
            previousVideoMuted = state.selfParticipant!!.isVideoMuted
        }
        activeCallListener?.onCallStateUpdated(state)
    }

    /**
     * Picks which summary to send: a timed-out call sends MISSED with duration 0. A call ended by
     * us, as initiator or in a private chat, sends COMPLETED with its duration. Other disconnects
     * send none. It then tells the listener and releases the call.
     */
    override fun onCallDisconnected(
        call: Call,
        callError: CallError,
        endedBySelf: Boolean,
        endedExternally: Boolean
    ) {
        super.onCallDisconnected(call, callError, endedBySelf, endedExternally)
        Timber.d(
            "Call disconnected with error: ${callError.name}" +
                " and state: ${call.state}"
        )
        // Despite its name, this flag is true for every private-chat call, whatever caused the
        // disconnect.
        val wasManuallyDisconnected = activeCallInfo!!.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT
        if (activeCallInfo!!.callTimedOut) {
            Timber.i("Call timed out, sending missed call message")
            sendCallEndedMessage(
                activeCallInfo!!.vGroupID,
                0,
                activeCallInfo!!.messageID,
                activeCallInfo!!.eventID,
                MessageProto.MessageBody.CallMessage.CallStatus.MISSED
            )
        } else if (endedBySelf && (call.state.userID == call.state.initiator || wasManuallyDisconnected)) {
            Timber.d("Call was ended by user, sending completed call message")
            // Milliseconds are truncated to whole seconds, for example 90500 ms becomes 90 s.
            val duration = TimeUnit.MILLISECONDS.toSeconds(call.state.duration)
            sendCallEndedMessage(
                activeCallInfo!!.vGroupID,
                duration,
                activeCallInfo!!.messageID,
                activeCallInfo!!.eventID,
                MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED
            )
        }

        if (!previousVideoMuted) {
            // Stop tracking manually if we had the video with us
            SelrofenAnalytics.stopTrackedEvent(context.getString(R.string.countly_video_chat))
        }
        SelrofenAnalytics.stopTrackedEvent(context.getString(R.string.countly_room_start_call))

        // Only the initiator checks the current admin config. If starting calls is now forbidden
        // globally or for this room type, the listener gets onAdminDisabledCalling instead of the
        // normal ended, missed or disconnected callbacks.
        val adminDisabledCalling = if (call.state.userID == call.state.initiator) {
            when {
                !SelrofenConfig.canStartCall() -> true
                !SelrofenConfig.canStart1To1Call() && activeCallInfo?.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT -> true
                !SelrofenConfig.canStartRoomCall() && activeCallInfo?.roomType == SelrofenConvo.RoomType.SECURE_ROOM -> true
                !SelrofenConfig.canStartGroupCall() && activeCallInfo?.roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION -> true
                else -> false
            }
        } else {
            false
        }
        if (adminDisabledCalling) {
            activeCallListener?.onAdminDisabledCalling()
        } else {
            if (activeCallInfo!!.callTimedOut) {
                // Show missed call event listener if unable to talk to anyone during a call
                activeCallListener?.onCallMissed(call.state)
            } else if (endedExternally) {
                activeCallListener?.onCallEnded(call.state, callError)
            } else {
                activeCallListener?.onCallDisconnected(call.state, callError)
            }
        }
        // releaseCall runs last so that the listener and activeCallInfo are still available to the
        // code above. endedByHost is true when the call was ended externally or we ended it as
        // initiator.
        releaseCall(call, callError, endedExternally || (endedBySelf && call.state.userID == call.state.initiator))
    }

    /**
     * A failed call still sends a COMPLETED summary with the elapsed duration when we are the
     * initiator or this is a non-invite private chat, so the call bubble gets closed. The call is
     * then released with endedByHost=false.
     */
    override fun onCallFailed(call: Call, callError: CallError) {
        super.onCallFailed(call, callError)
        Timber.d(
            "Call failed because of ${callError.name}" +
                " with state: ${call.state}"
        )
        if (!previousVideoMuted) {
            // Stop tracking manually if we had the video with us
            SelrofenAnalytics.stopTrackedEvent(context.getString(R.string.countly_video_chat))
        }
        SelrofenAnalytics.stopTrackedEvent(context.getString(R.string.countly_room_start_call))
        val wasInvited = activeCallInfo!!.isInvite
        val wasManuallyDisconnected = activeCallInfo!!.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT
        if (call.state.userID == call.state.initiator || (!wasInvited && wasManuallyDisconnected)) {
            val duration = TimeUnit.MILLISECONDS.toSeconds(call.state.duration)
            sendCallEndedMessage(
                activeCallInfo!!.vGroupID,
                duration,
                activeCallInfo!!.messageID,
                activeCallInfo!!.eventID,
                MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED
            )
        }
        activeCallListener?.onCallFailed(callError)
        releaseCall(call, callError, false)
    }

    /**
     * Media errors from the supertype are passed straight to the listener; they are dropped when
     * no listener is set.
     */
    override fun onAudioInitFailed(ex: java.lang.Exception) {
        activeCallListener?.onAudioInitError(ex)
    }

    override fun onAudioPlayerFailed(ex: java.lang.Exception) {
        activeCallListener?.onAudioPlayerError(ex)
    }

    override fun onVideoInitFailed(ex: java.lang.Exception) {
        activeCallListener?.onVideoInitError(ex)
    }

    /**
     * Cleanup order: stop the ringer, end the crypto state, drop the call info and listener,
     * cancel both timeouts and the background notification. Finally a sticky CallEndEvent is
     * posted, which EventBus keeps for subscribers that register later.
     */
    private fun releaseCall(call: Call, callError: CallError, endedByHost: Boolean) {
        Timber.d("Releasing call resources")
        stopOutgoingRinger()
        NPLCrypto.endCall()
        activeCallInfo = null
        activeCallListener = null
        ringerHandler.removeCallbacks(incomingCallTimeoutTask)
        ringerHandler.removeCallbacks(outgoingChatCallTimeoutTask)
        SelrofenCore.getNotificationManager().cancelBackgroundCall()
        // endedByInitiator is true when the call's initiator is our own usernameHash, whoever
        // actually ended the call.
        val endedByInitiator = (call.state.initiator == session.usernameHash)
        SelrofenCore.postStickyEvent(SelrofenCallManager.CallEndEvent(call.state.eventID, callError, endedByHost, endedByInitiator))
    }

    override fun onUserAudioForceMutedByHost() {
        activeCallListener?.onAudioForceMutedByHost()
    }

    override fun onUserVideoForceMutedByHost() {
        activeCallListener?.onVideoForceMutedByHost()
    }

    /**
     * Only handled when the inviting user is known locally. A null list is treated as empty. Each
     * decoded username is hashed with getServerHash and recorded in addedUsers, so our end-of-call
     * summary also reaches users invited by others.
     */
    override fun onUsersInvitedToCall(userID: String, invitedUsernamesEncrypted: List<ByteArray>?) {
        val user = SelrofenUser.getUserWithServerIDHash(userID)
        if (user != null) {
            val invitedUsernames = invitedUsernamesEncrypted.orEmpty().map { encryptedUsername ->
                String(
                    NPLCrypto.decodeContactData(encryptedUsername, activeCallInfo!!.callKey),
                    Charsets.UTF_8
                )
            }
            for (username in invitedUsernames) {
                val userIDHash = SelrofenHashHelper.getServerHash(username)
                // store the users temporarly added to the call
                if (!activeCallInfo!!.addedUsers.contains(userIDHash)) {
                    activeCallInfo!!.addedUsers.add(userIDHash)
                }

                Timber.d("$username invited to the call by $userID")
            }
            activeCallListener?.onUsersInvited(user.primaryName, invitedUsernames)
        }
    }

    override fun getCallUser(participant: Participant): SelrofenUserInterface {
        return getOrCreateUser(participant)
    }

    /**
     * Looks up the participant by server ID hash. If the user is unknown, it decodes the encrypted
     * username with the active call key and creates the user, which requires activeCallInfo to be
     * set.
     */
    private fun getOrCreateUser(participant: Participant): SelrofenUserInterface {
        var user = SelrofenUser.getUserWithServerIDHash(participant.userID)
        if (user == null) {
            val username = String(
                NPLCrypto.decodeContactData(participant.encryptedUsername, activeCallInfo!!.callKey),
                Charsets.UTF_8
            )
            Timber.i("Creating new user from user ID ${participant.userID}")
            user = SelrofenUser.createUserFromInfo(participant.userID, username)
            Timber.d("Created new user with user ID ${participant.userID} and alias ${user!!.userAlias}")
        }
        return user
    }

    /**
     * Used to send a new call message which contains the call info to other devices to know of it.
     */
    private fun sendCallStartMessage(vGroupID: String) {
        // Returns without sending when there is no call info, key, live call or known
        // conversation.
        val callInfo = this.activeCallInfo ?: return
        val callKey = callInfo.callKey ?: return
        if (activeCall == null) {
            return
        }

        val convo = convoRepository[vGroupID] ?: return
        Timber.i("Sending call start message")

        // Version 2 start message carrying the meeting key, hosts, converted certs, host vGroupID
        // and federation flag. Recipients need all of these fields to join through
        // joinExistingCall.
        val callStart = MessageProto.MessageBody.CallMessage.CallStart
            .newBuilder()
            .setVersion(2)
            .setStatus(MessageProto.MessageBody.CallMessage.CallStatus.START)
            .setEventID(callInfo.eventID)
            .setMeetingKey(ByteString.copyFrom(callKey))
            .setHostIP(callInfo.hostAddress)
            .setHostipvSix(callInfo.hostV6Address)
            .addAllCertificates(callInfo.certs)
            .setVGroupID(vGroupID)
            .setIsFederated(callInfo.isFederated)

        // Guarded because protobuf-java string setters throw on null, so domain is only written
        // when present.
        if (callInfo.domain != null) {
            callStart.domain = callInfo.domain
        }

        val callMessage = MessageProto.MessageBody.CallMessage.newBuilder()
            .setStartInfo(callStart.build())
            .build()

        // Every member of the conversation receives the start message, with the conversation's own
        // TTL.
        val params = UploadMessageParams.Builder()
            .setvGroupID(vGroupID)
            .setTtl(convo.ttl)
            .setRecipients(convo.allUsers)
            .build()

        UploadMessageService.sendCallMessage(context, convo, params, callMessage)
    }

    /**
     * Used to send a dismiss call message to our other devices when an incoming call is answered, ignored or rejected
     */
    private fun sendCallDismissMessage(vGroupID: String, messageID: String?) {
        // Sent only to our own user. Our other devices receive it as a sync-call message, which
        // processIncomingCallMessage uses to clear a pending ring for the same conversation.
        val convo = convoRepository[vGroupID] ?: return
        Timber.d("Sending call dismiss message")

        val silence = MessageProto.MessageBody.CallMessage.SilentRing.newBuilder()
            .setMsgID(messageID)
            .build()

        val callMessage = MessageProto.MessageBody.CallMessage.newBuilder()
            .setSyncCall(silence)
            .build()

        val params = UploadMessageParams.Builder()
            .setvGroupID(vGroupID)
            .setTtl(convo.ttl)
            .setRecipients(listOf(convo.selfUser))
            .build()

        UploadMessageService.sendCallMessage(context, convo, params, callMessage)
    }

    /**
     * Used to send invite messages for the ongoing call, returns the aliases of the invited users
     */
    private fun sendInviteToCallMessages(
        messageID: String?,
        eventID: String,
        callKey: ByteString,
        domain: String?,
        isFed: Boolean,
        hostAddress: String?,
        hostV6Address: String?,
        certificates: List<String>,
        hostVGroupId: String?,
        userIDHashes: List<String>
    ): List<String> {
        // Builds one CallStart with inviteMsgId set to the original message ID. Members of a
        // non-private host conversation are invited together through that conversation; everyone
        // else gets an individual 1:1 invite. Users without a local account are skipped and left
        // out of the returned alias list.
        val hostConvo = hostVGroupId?.let {
            convoRepository[it]
        }

        val userAliases: MutableList<String> = ArrayList()
        val groupConvoUsers: MutableList<SelrofenUser> = ArrayList()

        val inviteMessage = MessageProto.MessageBody.CallMessage.CallStart.newBuilder()
            .setVersion(2)
            .setStatus(MessageProto.MessageBody.CallMessage.CallStatus.START)
            .setEventID(eventID)
            .setMeetingKey(callKey)
            .setHostIP(hostAddress)
            .setHostipvSix(hostV6Address)
            .setInviteMsgId(messageID)
            .addAllCertificates(certificates)
            .setIsFederated(isFed)

        // The host vGroupID is only written when non-blank. Receivers use it to mark the host
        // conversation as having an ongoing call.
        hostVGroupId?.takeIf { it.isNotBlank() }?.let {
            inviteMessage.vGroupID = it
        }

        domain?.let {
            inviteMessage.domain = it
        }

        val msg = inviteMessage.build()
        for (userIDHash in userIDHashes) {
            // Get the account from the hash
            val account = SelrofenUser.getUserWithServerIDHash(userIDHash)
            if (account == null) {
                Timber.d("Failed to send invite to user: $userIDHash")
                continue
            }

            // Add the aliases to the list
            userAliases.add(account.userAlias)

            // Does the account exist in the same convo?
            if (hostConvo != null && !hostConvo.isPrivateChat()
                && hostConvo.allUsers?.any { it.serverIDHash == userIDHash } == true
            ) {
                // The user is a member of the host room/group convo, so the invite goes through that convo
                groupConvoUsers.add(account)
                continue
            }

            // Or else send it using the regular way
            sendPrivateCallInvite(msg, account)
        }

        if (groupConvoUsers.isNotEmpty()) {
            // hostConvo is non-null here, because users are only added to groupConvoUsers when
            // hostConvo != null.
            sendDirectGroupCallInvite(msg, hostConvo!!, groupConvoUsers)
        }

        return userAliases
    }

    private fun sendPrivateCallInvite(
        msg: MessageProto.MessageBody.CallMessage.CallStart,
        user: SelrofenUser
    ) {
        Timber.d("Sending call invite message via private convo to ${user.userIDHash} with start message ID: ${msg.inviteMsgId}")

        // The 1:1 conversation is found by its derived vGroupID. If it does not exist yet, it is
        // created and added to the repository before sending. The invite goes to all users of that
        // conversation.
        val vGroupIDForUser = SelrofenConvo.getVGroupIDForUser(user, SelrofenConvo.RoomType.PRIVATE_CHAT)
        // create if it doesn't exist
        val recipients = convoRepository[vGroupIDForUser] ?: SelrofenConvo.createOneToOneConvo(user).also { conv ->
            convoRepository.add(conv)
        }

        val callInfoMessage = MessageProto.MessageBody.CallMessage.newBuilder()
            .setStartInfo(msg).build()

        val sendParams = UploadMessageParams.Builder()
            .setvGroupID(vGroupIDForUser)
            .setTtl(recipients.ttl)
            .setRecipients(recipients.allUsers)
            .build()

        UploadMessageService.sendCallMessage(
            context,
            recipients,
            sendParams,
            callInfoMessage
        )
    }

    private fun sendDirectGroupCallInvite(
        msg: MessageProto.MessageBody.CallMessage.CallStart,
        convo: SelrofenConvoInterface,
        users: List<SelrofenUserInterface>
    ) {
        // Each user is mapped to the conversation's own user object by server hash. Users not
        // found in the conversation are dropped, and only the rest receive the message inside the
        // host conversation.
        val recipients = users.mapNotNull { user ->
            convo.allUsers.find { u -> u.serverIDHash == user.serverIdHash }
        }
        for (recipient in recipients) {
            Timber.d("Sending call invite message via room/group convo to ${recipient.serverIDHash} with start message ID: ${msg.inviteMsgId}")
        }

        val callInfoMessage = MessageProto.MessageBody.CallMessage.newBuilder()
            .setStartInfo(msg).build()

        val sendParams = UploadMessageParams.Builder()
            .setvGroupID(convo.vGroupID)
            .setTtl(convo.ttl)
            .setRecipients(recipients)
            .build()

        UploadMessageService.sendCallMessage(
            context,
            convo,
            sendParams,
            callInfoMessage
        )
    }

    /**
     * Used to send a call end message which is sent to other devices when we end a call to close the existing calling message
     */
    private fun sendCallEndedMessage(
        vGroupID: String,
        duration: Long,
        messageID: String?,
        eventID: String?,
        status: MessageProto.MessageBody.CallMessage.CallStatus,
        selfUserOnly: Boolean = false
    ) {
        // Sends the summary in three passes: to the conversation (or only ourselves), then to each
        // private-chat invite for the same event in other conversations, then to addedUsers not
        // yet covered. Only the last pass checks sentUserList.
        val convo = convoRepository[vGroupID] ?: return

        // Store all the users we send the call summary to, so we don't send duplicate call summary
        val sentUserList: MutableSet<String> = HashSet()
        // The set is seeded with every conversation member, even in selfUserOnly mode, so the
        // addedUsers pass never sends to them again.
        sentUserList.addAll(convo.allUsers.map { it.serverIDHash })

        // Get few messages that has invite msg we should be able to ignore besides the original message
        val messages = messageRepository.getActiveCallMessages(null, eventID, false)
            .toList().blockingGet()

        Timber.i("Sending call ended message with status ${status.name} and start messageID ${activeCallInfo?.messageID}")

        val callSummary = MessageProto.MessageBody.CallMessage.CallSummary.newBuilder()
            .setStatus(status)
            .setCallDuration(duration)
            .setMsgID(messageID)
            .setEventID(eventID)
            .build()

        val callSummaryMessage = MessageProto.MessageBody.CallMessage.newBuilder()
            .setSummary(callSummary)
            .build()

        // Send the call summary
        val recipients = if (selfUserOnly) listOf(convo.selfUser) else convo.allUsers
        val sendParams = UploadMessageParams.Builder()
            .setvGroupID(convo.vGroupID)
            .setTtl(convo.ttl)
            .setRecipients(recipients)
            .build()

        UploadMessageService.sendCallMessage(
            context,
            convo,
            sendParams,
            callSummaryMessage
        )

        // Send the call summary to anyone else that has the invite message
        for (message in messages) {
            // Ignore this message or if the message is not a private chat message
            // or the user is already sent a call summary for this call
            if (message.srvMsgID == messageID ||
                message.vGroupId == vGroupID ||
                message.vGroupId.toRoomType() != SelrofenConvo.RoomType.PRIVATE_CHAT
            ) {
                continue
            }

            val privateConvo = convoRepository[message.vGroupId] ?: continue
            val privateUser = privateConvo.oneToOneUser ?: continue
            sentUserList.add(privateUser.serverIDHash)

            // Send call summary to the user that has the invite
            Timber.i("Sending call_end to invited user via DM: ${privateUser.serverIDHash}")

            // Each invited user's summary carries the ID of their own invite message, so their
            // device closes that invite bubble rather than looking for the host's message.
            val openConvoSummary =
                MessageProto.MessageBody.CallMessage.CallSummary.newBuilder()
                    .setStatus(status)
                    .setCallDuration(duration)
                    .setMsgID(message.srvMsgID)
                    .setEventID(eventID)
                    .build()

            val openConvoSummaryMessage =
                MessageProto.MessageBody.CallMessage.newBuilder()
                    .setSummary(openConvoSummary)
                    .build()

            val sendConvoParams = UploadMessageParams.Builder()
                .setvGroupID(privateConvo.vGroupID)
                .setTtl(privateConvo.ttl)
                .setRecipients(listOf(privateUser))
                .build()

            UploadMessageService.sendCallMessage(
                context,
                privateConvo,
                sendConvoParams,
                openConvoSummaryMessage
            )
        }

        // Send it to anyone else who is not the same convo and is being tracked by the current active call
        activeCallInfo?.addedUsers?.forEach addedUserList@{ userIDHash ->
            if (sentUserList.contains(userIDHash)) {
                return@addedUserList
            }

            if (selfUserOnly && userIDHash != session.usernameHash) {
                return@addedUserList // In self user only mode, we should ignore the added users.
            }

            sentUserList.add(userIDHash)

            val addedConvo = SelrofenUser.getUserWithServerIDHash(userIDHash)?.let {
                convoRepository[SelrofenConvo.getVGroupIDForUser(it, SelrofenConvo.RoomType.PRIVATE_CHAT)]
                    ?: run {
                        Timber.i("Creating new convo for user")
                        SelrofenConvo.createOneToOneConvo(it).also { newConvo ->
                            convoRepository.add(newConvo)
                        }
                    }
            } ?: run {
                Timber.e("Unable to find user $userIDHash to send call_end message to invited user during the active call")
                return@addedUserList
            }

            Timber.i("Sending call_end to invited user during the active call: $userIDHash")
            val addedUserparams = UploadMessageParams.Builder()
                .setvGroupID(addedConvo.vGroupID)
                .setTtl(addedConvo.ttl)
                .setRecipients(listOf(addedConvo.oneToOneUser))
                .build()

            UploadMessageService.sendCallMessage(
                context,
                addedConvo,
                addedUserparams,
                callSummaryMessage
            )
        }
    }

    private fun getActiveCallMessageByEventId(
        vGroupdID: String,
        eventID: String,
        ignoreMsgID: String? = null
    ): SelrofenMessageInterface? {
        // Returns the first message in this conversation carrying the event, other than
        // ignoreMsgID. blockingFirst throws on an empty stream, and that exception becomes null.
        return try {
            messageRepository.getActiveCallMessages(vGroupdID, eventID, false)
                .filter { message ->
                    message.srvMsgID != ignoreMsgID && message.isActiveCallForConvo(vGroupdID) &&
                        message.getCallMessageEventId() == eventID
                }
                .blockingFirst()
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Handles an incoming call message (call start, silence or summary).
     */
    override fun processIncomingCallMessage(
        convo: SelrofenConvoInterface,
        message: SelrofenMessageInterface,
        callMessage: MessageProto.MessageBody.CallMessage
    ) {

        // Start messages mark conversations as having a call and may create the pending ring.
        // Sync-call messages cancel a matching ring. Summaries cancel matching rings, may
        // disconnect us, and close the matching call messages everywhere.
        if (callMessage.hasStartInfo()) {
            // This is the start message with call info and notifying other users of the ongoing call
            Timber.d("Processing incoming call start message")
            val startInfo = callMessage.startInfo
            var hostVGroupId: String? = null
            var originalCallMessage: SelrofenMessageInterface? = null

            // Mark the convo as having ongoing call
            var markOngoingCallForSentConvo = false
            // Drops an inbox re-invite when this conversation already has another call message for
            // the same event. Processing continues, and originalCallMessage then becomes the
            // message the ring refers to.
            if (convo.hasOngoingCall() && startInfo.hasInviteMsgId() && !startInfo.inviteMsgId.isNullOrBlank() && message.isInbox) {
                // We want to drop inbox re-invites if we already have the original call message
                originalCallMessage = getActiveCallMessageByEventId(convo.vGroupID, startInfo.eventID, message.srvMsgID)
                if (originalCallMessage != null) {
                    Timber.i("Deleting incoming re-invite call message since we already have the original call message")
                    message.delete()
                    SelrofenCore.postEvent(UploadMessageService.Event(UploadState.DELETE, true, message.vGroupId, message))
                    convo.refreshLastUserVisibleMessage()
                    convoRepository.add(convo)
                }
            }

            // The host conversation named in the start info is marked as having a call. If it is
            // this same conversation, the flag below avoids setting it twice. This conversation is
            // saved in every case.
            if (startInfo.hasVGroupID() && !startInfo.vGroupID.isNullOrBlank()) {
                val targetVGroupId = startInfo.vGroupID
                hostVGroupId = targetVGroupId
                val targetConvo = convoRepository[targetVGroupId]
                if (targetConvo != null) {
                    targetConvo.setHasOngoingCall(true)
                    convoRepository.add(targetConvo)
                    // Ignore if the user is already marked from the target convo
                    markOngoingCallForSentConvo = targetVGroupId == convo.vGroupID
                }
            }

            if (!markOngoingCallForSentConvo) {
                // Mark the received convo as having an ongoing call
                convo.setHasOngoingCall(true)
            }
            convoRepository.add(convo)

            // Ignore the incoming call if one is already pending
            if (pendingCallInfo != null) {
                Timber.i("Ignoring incoming call because one is already pending")
                return
            }

            // Ignore the call if the convo is still syncing
            if (convo.isSyncing()) {
                Timber.i("Ignoring incoming call because convo is still syncing")
                return
            }

            // The difference is compared directly with the constant 30, with no unit conversion,
            // unlike the postDelayed calls, which convert seconds to milliseconds.
            if ((appClock.currentTime - message.msgTimestamp) >= RINGER_TIMEOUT_SECONDS) {
                Timber.i("Message is too old, ignoring")
                return
            }

            if (message.isInbox) {
                Timber.i("Processing incoming call start inbox. isReInvite: ${originalCallMessage != null} ")

                // Invite messages take the message ID of the original call message
                if (startInfo.hasInviteMsgId() && !startInfo.inviteMsgId.isNullOrEmpty() && originalCallMessage == null) {
                    message.srvMsgID = startInfo.inviteMsgId
                    message.save()
                }

                val targetCallMessage = originalCallMessage ?: message

                // Start messages without a version field are treated as version 1. The ring's
                // message ID is the original call message when one exists, otherwise this message.
                pendingCallInfo = PendingCallInfo(
                    vGroupID = convo.vGroupID,
                    hostVGroupId = hostVGroupId,
                    eventID = startInfo.eventID,
                    initiator = message.sender.serverIdHash,
                    domain = startInfo.domain,
                    isFederated = startInfo.isFederated,
                    hostAddress = startInfo.hostIP,
                    hostV6Address = startInfo.hostipvSix ?: "",
                    callKey = startInfo.meetingKey.toByteArray(),
                    certs = startInfo.certificatesList,
                    callVersion = if (startInfo.hasVersion()) {
                        startInfo.version.toInt()
                    } else {
                        1
                    },
                    messageID = targetCallMessage.srvMsgID,
                    isInvite = startInfo.hasInviteMsgId()
                )

                SelrofenCore.getNotificationManager()
                    .notifyIncomingCall(convo, targetCallMessage.sender, startInfo.version)

                // If the user does not act within RINGER_TIMEOUT_SECONDS, incomingCallTimeoutTask
                // ignores the ring.
                ringerHandler.postDelayed(
                    incomingCallTimeoutTask,
                    TimeUnit.SECONDS.toMillis(RINGER_TIMEOUT_SECONDS)
                )

            } else {
                Timber.i("Processing incoming call start outbox")
                // A start sent by another of our devices in the ringing conversation only cancels
                // the notification. pendingCallInfo and its timeout stay in place.
                if (convo.vGroupID == pendingCallInfo?.vGroupID) {
                    Timber.i("Cancelling pending call")
                    SelrofenCore.getNotificationManager().cancelIncomingCall()
                }
            }
        } else if (callMessage.hasSyncCall()) {
            // Cancel the notification and pending call
            Timber.i("Processing incoming call silence message")
            // Clears the ring only when it belongs to this conversation. The silence message
            // itself is deleted in every case, so it never appears as a bubble.
            if (convo.vGroupID == pendingCallInfo?.vGroupID) {
                Timber.i("Cancelling pending call")
                SelrofenCore.getNotificationManager().cancelIncomingCall()
                ringerHandler.removeCallbacks(incomingCallTimeoutTask)
                pendingCallInfo = null
            }

            message.delete()
        } else if (callMessage.hasSummary()) {
            Timber.i("Processing incoming call summary message")

            // Stop the incoming ringer/notification/timeout
            val summary = callMessage.summary
            // A summary matches the ring by event ID or by message ID, so summaries that lack one
            // of the two fields can still cancel it.
            if ((
                summary.hasEventID() &&
                    summary.eventID == pendingCallInfo?.eventID
                ) ||
                (
                    summary.hasMsgID() &&
                        summary.msgID == pendingCallInfo?.messageID
                    )
            ) {
                Timber.i("Cancelling pending call")
                SelrofenCore.getNotificationManager().cancelIncomingCall()
                ringerHandler.removeCallbacks(incomingCallTimeoutTask)
                ringerHandler.removeCallbacks(outgoingChatCallTimeoutTask)
                pendingCallInfo = null
            }

            // If on an ongoing call via the convo, check if we need to disconnect
            if (isOnCall && activeCallInfo!!.hostVGroupId == convo.vGroupID && callMessage.summary.eventID == activeCallInfo!!.eventID) {
                Timber.i("Disconnecting from active call")

                val isDirectedMenu = (message.sender.serverIdHash == activeCall?.state?.initiator)
                // Disconnect, flagging whether the summary came from the call's initiator
                activeCall?.disconnect(endedExternally = isDirectedMenu)
            }

            // Look up if there's a previous call message with the specific call message
            val messageInterface = messageRepository.getMessage(summary.msgID)
                .blockingGet().value
            val eventId = summary.eventID?.takeIf { it.isNotBlank() }
                ?: messageInterface?.getCallMessageEventId()
            if (eventId.isNullOrBlank()) {
                if (messageInterface != null) {
                    // Save the message back to db (it's a messageInterface from the view room)
                    messageInterface.setMessagePayload(message.messagePayload)
                    messageInterface.changeMade()
                    messageInterface.save()

                    // Refresh the view room
                    SelrofenCore.postEvent(
                        UploadMessageService.Event(
                            UploadState.SAVE,
                            true,
                            messageInterface.vGroupId,
                            messageInterface
                        )
                    )
                }
            } else {
                // Update all call messages for that active call (in all convos)
                updateCallMessageSummary(
                    eventId,
                    message,
                    summary.callDuration,
                    summary.status
                )
            }

            // Delete the message
            message.delete()
            SelrofenCore.postEvent(UploadMessageService.Event(UploadState.DELETE, true, message.vGroupId, message))

            convo.refreshLastUserVisibleMessage()

            // Mark the viewing convo to have no ongoing call
            val hasOngoingCall = convo.vGroupID.hasOngoingCall()
            convo.setHasOngoingCall(hasOngoingCall)
            Timber.i("Updated convo ${convo.vGroupID} has ongoing call to $hasOngoingCall")
            convoRepository.add(convo)
        }
    }

    /**
     * Handles an outgoing call message (call start, silence or summary) once it was sent.
     *
     * @param success whether the call message was sent successfully
     */
    override fun processOutgoingCallMessage(
        success: Boolean,
        convo: SelrofenConvoInterface,
        message: SelrofenMessageInterface,
        callMessage: MessageProto.MessageBody.CallMessage
    ) {
        // On a failed send, silence messages and summaries that do not refer to themselves are
        // deleted. Start messages are kept, and nothing else is processed.
        if (!success) {
            Timber.i("Failed to send call message in ${convo.vGroupID}. IsCallEnd: ${callMessage.hasSummary()}")
            if (callMessage.hasSyncCall()) {
                message.delete()
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.DELETE,
                        true,
                        message.vGroupId,
                        message
                    )
                )
            } else if (callMessage.hasSummary() && callMessage.summary.msgID != message.srvMsgID) {
                message.delete()
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.DELETE,
                        true,
                        message.vGroupId,
                        message
                    )
                )
                convo.refreshLastUserVisibleMessage()
            }
            return
        }
        if (callMessage.hasStartInfo()) {
            Timber.i("Processing outgoing call start message")

            // This is the start message with call info and notifying other users of the ongoing call
            val startInfo = callMessage.startInfo
            /* Only update the active call info for an outgoing call if:
            *       1. A call is actually active
            *       2. That active call is the same `vGroupID` as the one associated with the call message
            *       3. The call message we are handling is not an invite.
            */
            val activeCallID = activeCallInfo?.vGroupID
            // The host vGroupID from the payload wins over the conversation the message was sent
            // in. activeCallInfo is updated only when that matches the active call and the message
            // is not an invite.
            val hostVGroupId =
                if (startInfo.hasVGroupID() && !startInfo.vGroupID.isNullOrBlank()) startInfo.vGroupID else null
            val vGroupID = hostVGroupId ?: message.vGroupId
            val updateCallInfo = vGroupID == activeCallID && !startInfo.hasInviteMsgId()
            // This is where the "" messageID stored by performJoinCall gets the server's ID. Later
            // summaries and invites use that ID.
            if (updateCallInfo && activeCallInfo != null) {
                // Store the server's message ID
                activeCallInfo = activeCallInfo?.copy(messageID = message.srvMsgID)
            }

            // When the payload has no host vGroupID, targetConvo is null and the sent conversation
            // itself is marked.
            var markOngoingCallForSentConvo = false
            if (updateCallInfo) {
                // Mark the host convo as having an ongoing call
                val targetConvo = hostVGroupId?.let {
                    convoRepository[it]
                }
                if (targetConvo != null) {
                    markOngoingCallForSentConvo = hostVGroupId == convo.vGroupID

                    targetConvo.setHasOngoingCall(true)
                    convoRepository.add(targetConvo)
                }

                if (!markOngoingCallForSentConvo) {
                    convo.setHasOngoingCall(true)
                }
            }

            // Hide an invite if the convo already shows a call message for the same event
            if (startInfo.hasInviteMsgId() && !startInfo.inviteMsgId.isNullOrBlank()) {
                val oldMessage = getActiveCallMessageByEventId(convo.vGroupID, startInfo.eventID, message.srvMsgID)
                if (oldMessage != null) {
                    Timber.i("Hiding the new call message since we already one shown")
                    message.setHidden(true)
                    message.save()
                    SelrofenCore.postEvent(
                        UploadMessageService.Event(
                            UploadState.SAVE,
                            true,
                            message.vGroupId,
                            message
                        )
                    )

                    convo.refreshLastUserVisibleMessage()
                }
            }

            convoRepository.add(convo)
        } else if (callMessage.hasSyncCall()) {
            Timber.i("Processing outgoing call silence message")

            // Silence messages are deleted once sent, so they never appear locally.
            message.delete()
            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    UploadState.DELETE,
                    true,
                    message.vGroupId,
                    message
                )
            )
        } else if (callMessage.hasSummary()) {
            Timber.i("Processing outgoing call summary message")

            // Look up if there's a previous call message with the specific call message we want to get the vgroupID & eventID for
            val messageInterface = messageRepository.getMessage(callMessage.summary.msgID)
                .blockingGet().value
            val eventId: String? = callMessage.summary.eventID?.takeIf { it.isNotBlank() }
                ?: messageInterface?.getCallMessageEventId()

            if (!eventId.isNullOrBlank()) {
                // Update all call messages for that active call (in all convos)
                updateCallMessageSummary(
                    eventId,
                    message,
                    callMessage.summary.callDuration,
                    callMessage.summary.status
                )
            } else if (messageInterface != null) {
                messageInterface.setMessagePayload(message.messagePayload)
                messageInterface.changeMade()
                messageInterface.save()
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.SAVE,
                        true,
                        messageInterface.vGroupId,
                        messageInterface
                    )
                )
            }

            if (messageInterface != null) {
                // We are going to delete the current message since the old one is a valid one.
                message.delete()
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.DELETE,
                        true,
                        message.vGroupId,
                        message
                    )
                )

                if (messageInterface.isHidden()) {
                    // The original call message was hidden, delete it as well
                    messageInterface.delete()
                    SelrofenCore.postEvent(
                        UploadMessageService.Event(
                            UploadState.DELETE,
                            true,
                            messageInterface.vGroupId,
                            messageInterface
                        )
                    )
                }
            }

            convo.refreshLastUserVisibleMessage()
            // Mark the viewing convo to have no ongoing call
            val hasOngoingCall = convo.vGroupID.hasOngoingCall()
            convo.setHasOngoingCall(hasOngoingCall)
            Timber.i("Updated convo ${convo.vGroupID} has ongoing call to $hasOngoingCall")

            convoRepository.add(convo)
        }
    }

    override fun updateConvoCallStates() {
        // Runs on the computation scheduler. It first refreshes active call messages against the
        // server, then rechecks each cached conversation and saves only those whose ongoing flag
        // or last visible message changed.
        val disposable = Single.just(convoRepository)
            .subscribeOn(Schedulers.computation())
            .subscribe({ repo ->
                Timber.d("Updating convo call states")

                // Refresh the state of all active calls
                refreshAllActiveCallMessages()

                // Go through all cached convo calls and refresh them
                for (convo in repo.cache) {
                    val hasOngoingCall = convo.hasOngoingCall()
                    // Only conversations currently flagged can be cleared here. A conversation
                    // flagged false stays false.
                    if (convo.hasOngoingCall()) {
                        Timber.d("Refreshing convo ongoing call state")
                        convo.setHasOngoingCall(convo.vGroupID.hasOngoingCall())
                    }

                    var needsUpdating = (hasOngoingCall != convo.hasOngoingCall())
                    val lastUserVisibleMessage = convo.lastUserVisibleMessage
                    if (lastUserVisibleMessage?.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
                        convo.refreshLastUserVisibleMessage()
                    }
                    needsUpdating = needsUpdating or (lastUserVisibleMessage?.srvMsgID != convo.lastUserVisibleMessage?.srvMsgID)
                    if (needsUpdating) {
                        repo.add(convo)
                    }
                }
            }, { ex -> Timber.w(ex) })
        disposable.disposeBy(session.rxBag)
    }

    /**
     * Fills a missing or blank summary eventID with the given one. Payloads without a summary are
     * returned unchanged, as the same array.
     */
    private fun ByteArray.fixLegacyCallSummary(eventID: String): ByteArray {
        val messageBody = MessageProto.MessageBody.parseFrom(this).toBuilder()
        return if (messageBody.hasCallmessage() && messageBody.callmessage.hasSummary()) {
            val summaryBuilder = messageBody.callmessage.summary.toBuilder()
            if (!summaryBuilder.hasEventID() || summaryBuilder.eventID.isNullOrBlank()) {
                summaryBuilder.setEventID(eventID)
            }
            messageBody.setCallmessage(
                messageBody.callmessage.toBuilder()
                    .setSummary(summaryBuilder.build())
            ).build().toByteArray()
        } else {
            this
        }
    }

    /**
     * Overwrites every other call message of this event, in any conversation, with the summary
     * payload. The conversations touched are collected so their ongoing flag and last visible
     * message can be recomputed afterwards.
     */
    private fun updateCallMessageSummary(
        eventID: String,
        updateMessage: SelrofenMessageInterface,
        duration: Long,
        callStatus: MessageProto.MessageBody.CallMessage.CallStatus
    ) {
        // The comparison is true for both a null and an empty payload, so neither case is
        // processed.
        if (updateMessage.messagePayload?.isEmpty() != false) {
            return
        }

        val updatedPayload = updateMessage.messagePayload.fixLegacyCallSummary(eventID)
        val isPrivateRoom = updateMessage.vGroupId.toRoomType() == SelrofenConvo.RoomType.PRIVATE_CHAT
        val uniqueCallMessages = messageRepository.getActiveCallMessages(null, eventID, true)
            .filter { message ->
                // Skip the message that carries the update
                message.srvMsgID != updateMessage.srvMsgID
            }
            .toList().blockingGet()

        Timber.d("Found a total of ${uniqueCallMessages.size} call messages for eventId: $eventID")

        val convos = HashMap<String, SelrofenConvoInterface>()

        // Go through all the distinct call messages and update them
        for (currentCallMessage in uniqueCallMessages) {
            try {
                val body = parseFrom(currentCallMessage.messagePayload)
                val isInviteMessage = body != null && body.hasCallmessage() && body.callmessage.hasStartInfo() &&
                    body.callmessage.startInfo.hasInviteMsgId() && !body.callmessage.startInfo.inviteMsgId.isNullOrBlank()

                // If we are dealing with a private room and that our status is not completed, we want to close
                // call messages from invites and invites only (since the host should update the rest if applicable)
                if (isPrivateRoom && callStatus !== MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED &&
                    isInviteMessage && updateMessage.vGroupId != currentCallMessage.vGroupId
                ) {
                    continue
                }

                Timber.d("Closing call message: ${currentCallMessage.srvMsgID} with status: ${callStatus.name}")

                currentCallMessage.setMessagePayload(updatedPayload)
                currentCallMessage.changeMade()
                currentCallMessage.save()

                // Refresh the view room
                SelrofenCore.postEvent(
                    UploadMessageService.Event(
                        UploadState.SAVE,
                        true,
                        currentCallMessage.vGroupId,
                        currentCallMessage
                    )
                )

                // Update the convo states that have the possibility of losing calls
                val convo = convoRepository[currentCallMessage.vGroupId]
                if (convo != null) {
                    convos[convo.vGroupID] = convo
                }
            } catch (ex: java.lang.Exception) {
                Timber.e(ex)
            }
        }

        for (convo in convos) {
            val hasOngoingCall = convo.key.hasOngoingCall()
            Timber.i("Updating convo ${convo.value.vGroupID} has ongoing call to $hasOngoingCall")
            convo.value.setHasOngoingCall(hasOngoingCall)
            convo.value.refreshLastUserVisibleMessage()
            convoRepository.add(convo.value)
        }
    }

    /**
     * Returns false without changes before server login completes. Otherwise it refreshes call
     * messages, rechecks the ongoing flag only when it is currently set, refreshes a call-typed
     * last message, saves the conversation and returns true.
     */
    override fun refreshConvoCallState(convo: SelrofenConvoInterface, forceOnlyConvoMessages: Boolean): Boolean {
        // Do not attempt to refresh call state if we haven't completed a server login
        if (!session.completedServerLogin) {
            Timber.w("Server login has not completed yet")
            return false
        }

        Timber.d("Refreshing convo call state: ${convo.vGroupID}")

        // Update the call state for all messages that is relevant to that convo
        refreshAllActiveCallMessages(convo.vGroupID, forceOnlyConvoMessages)

        // Mark the viewing convo to have no ongoing call
        if (convo.hasOngoingCall()) {
            convo.setHasOngoingCall(convo.vGroupID.hasOngoingCall(forceOnlyConvoMessages))
        }

        val lastVisibleMessage = convo.lastUserVisibleMessage
        if (lastVisibleMessage?.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            convo.refreshLastUserVisibleMessage()
        }
        convoRepository.add(convo)

        return true
    }

    /**
     * Rewrites a stored call message into a summary locally, without sending anything. A failed
     * save is only logged; the SAVE event is still posted and the conversation refreshed if this
     * was its last visible message.
     */
    private fun closeLocalCall(messageID: String, eventId: String?, duration: Long, status: MessageProto.MessageBody.CallMessage.CallStatus) {
        val messageInterface = messageRepository.getMessage(messageID)
            .blockingGet().value

        if (messageInterface != null) {
            Timber.d("Closing local call message $messageID with status: ${status.name}")

            val callSummary = MessageProto.MessageBody.CallMessage.CallSummary.newBuilder()
                .setStatus(status)
                .setCallDuration(duration)
                .setMsgID(messageID)
                .setEventID(eventId)
                .build()

            val callSummaryMessage = MessageProto.MessageBody.CallMessage.newBuilder()
                .setSummary(callSummary)
                .build()

            messageInterface.setMessagePayload(
                MessageProto.MessageBody.newBuilder()
                    .setCallmessage(callSummaryMessage)
                    .build()
                    .toByteArray()
            )
            messageInterface.changeMade()

            if (!messageInterface.save()) {
                Timber.e("Unable to save message ${messageInterface.srvMsgID}")
            }

            SelrofenCore.postEvent(
                UploadMessageService.Event(
                    UploadState.SAVE,
                    true,
                    messageInterface.vGroupId,
                    messageInterface
                )
            )

            val convo = convoRepository[messageInterface.vGroupId]
            if (convo != null) {
                val lastVisibleMessage = convo.lastUserVisibleMessage
                if ((lastVisibleMessage?.srvMsgID) == messageID) {
                    convo.refreshLastUserVisibleMessage()
                    convoRepository.add(convo)
                }
            }
        }
    }

    /**
     * One local start message: its ID, event, the conversation it is stored in, whether we are its
     * host (sender and not an invite), and the domain sent to the v3 status request.
     */
    private data class CallInfo(val msgId: String, val eventID: String, val sentVGroupId: String, val isHost: Boolean, val domain: String?)

    /**
     * @param vGroupID the conversation to inspect, null for everything
     */
    private fun refreshAllActiveCallMessages(vGroupID: String? = null, forceOnlyConvoMessages: Boolean = false) {
        /**
         * Groups start messages by host vGroupID, asks the server which event is active for each
         * host in pages, then closes messages whose event is no longer active. Hosts send a
         * COMPLETED summary; others close the message locally.
         */
        Timber.i("Refreshing all active call messages for convo: ${vGroupID ?: "ANY"}")
        val activeCalls: Flowable<out SelrofenMessageInterface>
        /**
         * A blank vGroupID, or forceOnlyConvoMessages=false, scans every conversation's active
         * call messages.
         */
        activeCalls = if (vGroupID.isNullOrBlank() || !forceOnlyConvoMessages) {
            messageRepository.getActiveCallMessages(null, null, true)
        } else {
            messageRepository.getActiveCallMessages(vGroupID, null, true)
        }

        val ourUserId = session.usernameHash
        val convoActiveCalls = HashMap<String, MutableList<CallInfo>>()
        // Get all active call messages in the given vgroup
        activeCalls.blockingForEach { message ->
            try {
                val messageBody = parseFrom(message.messagePayload)
                if (!messageBody.hasCallmessage()) {
                    Timber.e("Found unexpected message ${message.srvMsgID} with type ${message.messageType}")
                    return@blockingForEach
                }

                // Only start messages with an event ID and a non-blank host vGroupID are checked
                // with the server. A start message whose vGroupID field is present but blank, or
                // with no event, is closed locally. Start messages without the field are left as
                // they are.
                if (messageBody.callmessage.hasStartInfo() &&
                    messageBody.callmessage.startInfo.hasEventID() &&
                    messageBody.callmessage.startInfo.hasVGroupID() &&
                    !messageBody.callmessage.startInfo.vGroupID.isNullOrBlank()
                ) {
                    val callMessage = messageBody.callmessage.startInfo
                    // Example: our own start message with no inviteMsgId makes us host. Our own
                    // invite does not.
                    val isHost = (message.sender.serverIdHash == ourUserId) && callMessage.inviteMsgId.isNullOrBlank()
                    val convoid = callMessage.vGroupID
                    val eventID = callMessage.eventID
                    convoActiveCalls.getOrPut(convoid) { mutableListOf() }
                        .add(CallInfo(message.srvMsgID, eventID, message.vGroupId, isHost, callMessage.domain))

                    suppress {
                        Timber.d("Refreshing all active calls: Convo<${message.vGroupId}> has ongoing call")
                    }
                } else if (messageBody.callmessage.hasStartInfo() && messageBody.callmessage.startInfo.hasVGroupID()) {
                    // Close old call start messages locally
                    Timber.e("Updating expired/old call start message ${message.srvMsgID}")
                    closeLocalCall(message.srvMsgID, messageBody.callmessage.startInfo.eventID, 0, MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED)
                } else if (!messageBody.callmessage.hasStartInfo()) {
                    Timber.e("Updating non-start call message that has an event ID ${message.srvMsgID}")

                    // Mark it as changed since we are not doing anything except refreshing the convo
                    message.changeMade()
                    message.save()
                }
            } catch (ex: Exception) {
                Timber.e(ex)
            }
        }

        if (convoActiveCalls.isEmpty()) {
            Timber.d("Found no active call message that needs to be refresh for convo: ${vGroupID ?: "ALL"}")
            return
        }

        Timber.d("Found a total of ${convoActiveCalls.values.sumOf { it.size }} active call messages in ${vGroupID ?: "a total of ${convoActiveCalls.keys.size}"} convos that needs to be refresh.")
        val map = HashMap<String, String>()

        // Fetch the server's call status for the convos hosting the active calls
        for (chunk in convoActiveCalls.keys.chunked(PAGE_CALL_STATUS_SYNC)) {
            Timber.d("Fetching Call Status for the following vGroupIds: ${chunk.joinToString(",")}")
            try {
                val response = if (session.callApiVersion >= 3) {
                    val domains = chunk.flatMap { id ->
                        convoActiveCalls[id]!!.map { CallDomain(id, it.domain) }
                    }
                    val request = GetCallStatusRequest(null, domains)
                    networkClient.selrofenRestAPI.getCallStatus(request)
                        .subscribeOn(Schedulers.io()).blockingGet()
                } else {
                    val request = GetCallStatusRequest(chunk)
                    networkClient.selrofenRestAPI.getCallStatusLegacy(request)
                        .subscribeOn(Schedulers.io()).blockingGet()
                }

                // Only an active meeting counts. A host without one maps to "". A failed request
                // leaves its hosts out of the map, so their messages stay untouched.
                for (vGroupId in chunk) {
                    // If the server returns any of the meeting, we need to inspect them if the call is actually still active
                    val meeting = response.meetings.find { record ->
                        record.vGroupId == vGroupId && record.active
                    }

                    val eventId = meeting?.eventId ?: ""
                    map[vGroupId] = eventId
                }
            } catch (ex: Exception) {
                Timber.e("Failed to get call status for the following vGroupIds: ${chunk.joinToString(",")}")
                logNetworkError(ex)
            }
        }

        for (activeCall in convoActiveCalls) {
            val vGroupID = activeCall.key
            val list = activeCall.value
            if (map.containsKey(vGroupID)) {
                val serverEventID = map[vGroupID] // This is our master id to check with
                for ((msgId, eventID, sentVGroupId, isHost) in list) {
                    // Example: the server reports event "E1" and the message has "E0", so the
                    // message is stale. If the server reports "", every message for that host is
                    // stale.
                    val ignoreMessage = serverEventID.isNullOrBlank() || serverEventID != eventID
                    if (isHost && ignoreMessage) {
                        Timber.d("Sending end-call message for $msgId as the host")
                        sendCallEndedMessage(sentVGroupId, 0, msgId, eventID, MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED)
                    } else if (ignoreMessage) {
                        Timber.d("Closing the call locally for $msgId")
                        // Close it here so it won't update the duration to current time
                        closeLocalCall(msgId, eventID, 0, MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED)
                    }

                    // If we see that the pending call is actually invalid, we need to close it.
                    if (ignoreMessage && pendingCallInfo?.eventID == eventID) {
                        // The call is ended, so the incoming ring is now dismissed.
                        Timber.d("Ignoring pending call")
                        // A ring for a stale event is dismissed the same way as ignorePendingCall,
                        // including the silent-ring message to our other devices.
                        ringerHandler.removeCallbacks(incomingCallTimeoutTask)
                        SelrofenCore.getNotificationManager().cancelIncomingCall()
                        sendCallDismissMessage(pendingCallInfo!!.vGroupID, pendingCallInfo!!.messageID)
                        pendingCallInfo = null
                    }
                }
            }
        }
    }

    /**
     * @return the event id of an active call message
     */
    private fun SelrofenMessageInterface.getCallMessageEventId(): String? {
        // The start info's eventID is checked before the summary's. Payloads that fail to parse
        // give null.
        return try {
            val body = parseFrom(this.messagePayload)
            when {
                !body.hasCallmessage() -> null
                body.callmessage.hasStartInfo() && body.callmessage.startInfo.hasEventID()-> body.callmessage.startInfo.eventID
                body.callmessage.hasSummary() && body.callmessage.summary.hasEventID()-> body.callmessage.summary.eventID
                else -> null
            }
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to check on message<${this.srvMsgID}> from ${this.vGroupId}")
            null
        }
    }

    /**
     * Scans every conversation unless forceOnlyConvoMessages is true. It keeps messages that count
     * as an active call for vGroupID and sorts them oldest first by microsecond timestamp.
     */
    override fun getActiveCallMessages(vGroupID: String, forceOnlyConvoMessages: Boolean): List<SelrofenMessageInterface> {
        return if (!forceOnlyConvoMessages) {
            messageRepository.getActiveCallMessages(null, null, false)
                .toList().blockingGet()
        } else {
            messageRepository.getActiveCallMessages(vGroupID, null, false)
                .toList().blockingGet()
        }.filter { it.isActiveCallForConvo(vGroupID) }.sortedBy { it.fullTimestampMicros() }
    }

    /**
     * @return true if we can find any active call messages in a given room
     */
    private fun String.hasOngoingCall(forceOnlyConvoMessages: Boolean = false): Boolean {
        // The receiver string is a vGroupID. The method returns true at the first message that
        // counts as an active call for it.
        val activeCalls: List<SelrofenMessageInterface>
        activeCalls = if (!forceOnlyConvoMessages) {
            messageRepository.getActiveCallMessages(null, null, false)
                .toList().blockingGet()
        } else {
            messageRepository.getActiveCallMessages(this, null, false)
                .toList().blockingGet()
        }
        Timber.d("Found ${activeCalls.size} active call messages for $this before filtering")
        for (call in activeCalls) {
            if (call.isActiveCallForConvo(this)) {
                suppress {
                    Timber.d("Found convo that has an active call: ${call.vGroupId}")
                }
                return true
            }
        }
        return false
    }

    /**
     * Messages in non-private conversations only count for their own conversation. A private-chat
     * message can also count for another conversation through startInfo.vGroupID. Example: an
     * invite in DM "D" naming "G" matches "G" and also "D" through the fallback below.
     */
    private fun SelrofenMessageInterface.isActiveCallForConvo(vGroupID: String, ignoreInvites: Boolean = false): Boolean {
        return try {
            if (this.getVGroupId().toRoomType() != SelrofenConvo.RoomType.PRIVATE_CHAT &&
                this.getVGroupId() != vGroupID
            ) {
                return false
            }

            if (this.messagePayload.isEmpty()) {
                return false
            }
            val body = parseFrom(this.messagePayload)
            if (!body.hasCallmessage() || !body.callmessage.hasStartInfo()) {
                return false
            }

            // With ignoreInvites, any start message with a non-blank inviteMsgId is rejected
            // before the vGroupID match is tried.
            if (ignoreInvites && body.callmessage.startInfo.hasInviteMsgId() && !body.callmessage.startInfo.inviteMsgId.isNullOrBlank()) {
                // The message is an invite message
                return false
            }

            if (body.callmessage.startInfo.hasVGroupID() && body.callmessage.startInfo.vGroupID == vGroupID) {
                return true
            }

            // Falling back to VGroup ID check since these messages might have older info before vGroupID was added in the call start message
            Timber.d("Falling back to vgroupid check for: ${this.srvMsgID}")
            this.vGroupId == vGroupID
        } catch (ex: Exception) {
            Timber.e(ex, "Failed to check on message<${this.srvMsgID}> from ${this.vGroupId}")
            false
        }
    }

    private fun startOutgoingRinger() {
        Timber.i("Starting outgoing ringer")
        // Loops until stopOutgoingRinger releases it. The created player is kept in
        // outgoingRingerMediaPlayer so it can be stopped later.
        MediaPlayer.create(context, R.raw.outgoing_ringtone).apply {
            isLooping = true
            setVolume(100f, 100f)
            start()
        }.also {
            outgoingRingerMediaPlayer = it
        }
    }

    private fun stopOutgoingRinger() {
        // Does nothing when no ringer exists. Otherwise the player is stopped, reset, released and
        // dropped, so repeated calls are harmless.
        if (outgoingRingerMediaPlayer != null) {
            Timber.i("Silencing outgoing ringer")
            outgoingRingerMediaPlayer?.stop()
            outgoingRingerMediaPlayer?.reset()
            outgoingRingerMediaPlayer?.release()
            outgoingRingerMediaPlayer = null
        }
    }

    @Subscribe
    internal fun onSelrofenNetworkConfigUpdated(event: SelrofenConfig.Event) {
        // Failed config fetches are ignored, and nothing happens when not on a call.
        if (!event.success) {
            return
        }

        Timber.i("Received network config update event")

        // Check if the forwarded result should force the user to disconnect
        if (isOnCall) {
            // The call is ended when calling is disabled globally or for this room type.
            // Otherwise, if video is now disabled while our video is unmuted, the video stream is
            // stopped and the listener informed.
            val forceEnd = !SelrofenConfig.canStartCall() || when (activeCallInfo?.roomType) {
                SelrofenConvo.RoomType.PRIVATE_CHAT -> !SelrofenConfig.canStart1To1Call()
                SelrofenConvo.RoomType.SECURE_ROOM -> !SelrofenConfig.canStartRoomCall()
                SelrofenConvo.RoomType.GROUP_CONVERSATION -> !SelrofenConfig.canStartGroupCall()
                else -> false
            }

            if (forceEnd) {
                Timber.i("Disconnecting from call because admin disabled calling")
                disconnectFromActiveCall()
            } else if (!SelrofenConfig.canStartVideo() && activeCall?.state?.selfParticipant?.isVideoMuted == false) {
                Timber.i("Stopping video stream because admin disabled video")
                activeCall?.stopVideoStream()
                activeCallListener?.onAdminDisabledVideo()
            }
        }
    }

    override fun getNewestActiveCallMessage(vGroupID: String, includeInvites: Boolean): SelrofenMessageInterface? {
        // Private chats query only their own messages. Other conversations scan every
        // conversation's messages, because invites delivered by DM can point at them. The first
        // message passing the filter is returned, or null when none does.
        val activeCallMessages = if (vGroupID.toRoomType() == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            messageRepository.getActiveCallMessages(vGroupID, null, false)
        } else {
            messageRepository.getActiveCallMessages(null, null, false)
        }

        return try {
            activeCallMessages
                .filter { it.isActiveCallForConvo(vGroupID, !includeInvites) }
                .blockingFirst()
        } catch (ex: Exception) {
            null
        }
    }

    companion object {
        /**
         * Number of host vGroupIDs sent per call-status request in refreshAllActiveCallMessages.
         */
        private const val PAGE_CALL_STATUS_SYNC = 10
        /**
         * Used for the incoming ring timeout, the outgoing 1:1 missed-call timeout and the age
         * check on incoming start messages.
         */
        private const val RINGER_TIMEOUT_SECONDS = 30L
    }
}
