/*
 * Allows one PopcornCall at a time and, while it is connected, turns phone-call, wired-headset and
 * Bluetooth events into hold and audio-route changes on it. joinCall checks its inputs, builds the
 * call from the current setting fields with this manager as its status listener, connects it and
 * stores it as activeCall. The first onCallConnected registers the telephony listener and the
 * three receivers. A disconnect or failure runs releaseResources, which clears activeCall and
 * undoes that registration. callIsInitialized stays true until onCallReleased, and until then
 * joinCall refuses a new call. The setters are read only when joinCall builds a call, so changes
 * affect the next call, not the current one.
 */
package com.selrofen.calling

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.quavaria.spin.api.popcorn.PopcornEncryptionHelper
import com.selrofen.calling.connection.Call
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.connection.CallStatusListener
import com.selrofen.calling.connection.PopcornCall
import com.selrofen.calling.media.audio.AECType
import com.selrofen.calling.media.audio.AudioFormat
import com.selrofen.calling.media.audio.AudioMode
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import java.io.File
import timber.log.Timber

open class PopcornCallManager(private val context: Context) :
    CallManager,
    CallStatusListener {

    /**
     * Holds the one call this manager drives. joinCall sets it after connect() returns,
     * onCallConnected sets it again, and releaseResources clears it; the private setter logs each
     * change.
     */
    final override var activeCall: Call? = null
        private set (value) {
            Timber.i("Setting active call to $value")
            field = value
        }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * Assigned only inside the main-thread subscription in init, so it must have run before
     * onCallConnected or releaseResources pass it to telephonyManager.listen.
     */
    private lateinit var phoneStateListener: PhoneStateListener
    /**
     * Registered for ACTION_HEADSET_PLUG only by the first onCallConnected of a call; null intents
     * are dropped before dispatch.
     */
    private val headsetBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                Intent.ACTION_HEADSET_PLUG -> onHeadsetStateChanged(intent)
            }
        }
    }
    /**
     * Forwards adapter on/off changes to onBluetoothStateChanged; registered and unregistered
     * together with the headset receiver.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> onBluetoothStateChanged(intent)
            }
        }
    }
    /**
     * Forwards Bluetooth headset profile connection changes to onBluetoothHeadsetStateChanged.
     */
    private val bluetoothHeadsetBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> onBluetoothHeadsetStateChanged(intent)
            }
        }
    }
    /**
     * Computed once in init and never re-checked, so a failed check disables calling for this
     * manager's whole lifetime.
     */
    private val callingSupported: Boolean
    /**
     * True from the first onCallConnected until onCallReleased. A true value with a null
     * activeCall means a call is still being torn down.
     */
    private var callIsInitialized = false

    /**
     * These flags are only read by joinCall when it builds the PopcornCall.
     */
    private var isSendMetaDataEnabled = false
    private var isOpusEncodingEnabled = false
    private var isShowFPSEnabled = false
    private var isShowVideoStatsEnabled = false
    private var isBandwidthLoggingEnabled = false
    private var isOpenGLEnabled = false
    /**
     * Square cropping is the one setting flag that starts enabled.
     */
    private var isSquareVideoCroppingEnabled = true
    private var isParticipantLeaveNotifierEnabled = false
    private var enableHostSpeakerPhone = false
    private var aecType = AECType.DEFAULT
    private var videoBackgroundColor = Color.BLACK

    init {
        Timber.i("Initializing call manager")

        ENABLE_EXCEPTION_LOGS = true

        // Calling is only supported when the native call library
        // was extracted to the native library directory.
        callingSupported = try {
            // listFiles returns null when the directory is missing or unreadable. orEmpty turns
            // that into an empty list, so the check then yields false instead of throwing.
            val extractedFiles =
                (File(context.applicationInfo.nativeLibraryDir).listFiles()).orEmpty().map { it.name }
            extractedFiles.contains(NATIVE_LIB_NPL)
        } catch (ex: Exception) {
            Timber.e(ex)
            false
        }
        // Creates the phone state listener on the main thread.
        val mainThreadSingle = Single.just(true)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
        // The assignment runs as a task on the main thread, so it may complete after the
        // constructor returns.
        mainThreadSingle.subscribe({
            phoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    super.onCallStateChanged(state, phoneNumber)
                    // Passes only the TelephonyManager state code on; the phone number is not
                    // used.
                    this@PopcornCallManager.onCallStateChanged(state)
                }
            }
        }) {
            Timber.e(it)
        }
    }

    override fun setSendMetaDataEnabled(enabled: Boolean) {
        isSendMetaDataEnabled = enabled
    }

    override fun setOpusEncodingEnabled(enabled: Boolean) {
        isOpusEncodingEnabled = enabled
    }

    override fun setShowFPSEnabled(enabled: Boolean) {
        isShowFPSEnabled = enabled
    }

    override fun setShowVideoStatsEnabled(enabled: Boolean) {
        isShowVideoStatsEnabled = enabled
    }

    override fun setBandwidthLoggingEnabled(enabled: Boolean) {
        isBandwidthLoggingEnabled = enabled
    }

    override fun setOpenGLEnabled(enabled: Boolean) {
        isOpenGLEnabled = enabled
    }

    override fun setSquareVideoCroppingEnabled(enabled: Boolean) {
        isSquareVideoCroppingEnabled = enabled
    }

    override fun setAECOverride(aecType: AECType) {
        Timber.i("Setting AEC override to ${aecType.name}")
        this.aecType = aecType
    }

    override fun setVideoBackgroundColor(color: Int) {
        videoBackgroundColor = color
    }

    override fun setParticipantLeaveNotifierEnabled(enabled: Boolean) {
        isParticipantLeaveNotifierEnabled = enabled
    }

    override fun setEnableHostSpeakerPhone(enabled: Boolean) {
        this.enableHostSpeakerPhone = enabled
    }

    override val isCallingSupported get() = callingSupported

    /**
     * Checks run in a fixed order and the first failure is returned. For example, an empty eventID
     * together with an empty host gives MISSING_EVENTID. A missing hostV6 only logs a warning. An
     * empty userID and an empty encryptedUsername both map to MISSING_USERNAME.
     * PREVIOUS_CALL_ENDING is reported only when every input is valid and the previous call has
     * not yet reached onCallReleased.
     */
    override fun joinCall(
        eventID: String,
        initiator: String,
        isUserHost: Boolean,
        host: String,
        hostV6: String,
        certificates: List<String>,
        networkCode: String,
        userID: String,
        encryptedUsername: ByteArray,
        audioOnly: Boolean,
        startWithAudio: Boolean,
        startWithVideo: Boolean,
        encryptionHelper: PopcornEncryptionHelper,
        encryptPtr: Long,
        decryptPtr: Long,
        useProxy: Boolean,
        proxyPort: Int,
        useProxyUDP: Boolean,
        useTCPCalling: Boolean
    ): CallError {
        if (!isCallingSupported) {
            Timber.e("Calling is not supported on this device")
            return CallError.UNSUPPORTED
        } else if (activeCall != null) {
            Timber.e("User is already on a call")
            return CallError.USER_ON_CALL
        } else if (eventID.isEmpty()) {
            Timber.e("EventID is missing")
            return CallError.MISSING_EVENTID
        } else if (host.isEmpty()) {
            Timber.e("Host is missing")
            return CallError.MISSING_HOST
        }
        if (hostV6.isEmpty()) {
            Timber.w("HostV6 is missing, LTE calls may not work!")
        }
        if (networkCode.isEmpty()) {
            Timber.e("NetworkCode is missing")
            return CallError.MISSING_NETWORK_CODE
        } else if (userID.isEmpty()) {
            Timber.e("UserID is missing")
            return CallError.MISSING_USERNAME
        } else if (encryptedUsername.isEmpty()) {
            Timber.e("EncryptedUsername is missing")
            return CallError.MISSING_USERNAME
        } else if (callIsInitialized) {
            Timber.e("Previous call is still shutting down")
            return CallError.PREVIOUS_CALL_ENDING
        }

        Timber.d("Joining active call at $host")
        // Opus when enabled through setOpusEncodingEnabled, AAC otherwise.
        val format = if (isOpusEncodingEnabled) AudioFormat.OPUS else AudioFormat.AAC
        // Passing this as the listener routes the call's connect, disconnect, failure and release
        // callbacks back into this manager.
        val call = PopcornCall(context, audioManager, format, aecType, this, eventID, initiator, isUserHost, host, hostV6, certificates, audioOnly, userID, encryptedUsername, networkCode, isSendMetaDataEnabled, isOpenGLEnabled, isShowFPSEnabled, isShowVideoStatsEnabled, isBandwidthLoggingEnabled, isSquareVideoCroppingEnabled, videoBackgroundColor, startWithAudio, startWithVideo, isParticipantLeaveNotifierEnabled, enableHostSpeakerPhone, useProxy, proxyPort, useProxyUDP, useTCPCalling, encryptionHelper, encryptPtr, decryptPtr)

        call.connect()
        // Once set, the activeCall check at the top of joinCall rejects further joins with
        // USER_ON_CALL until releaseResources clears it.
        activeCall = call
        return CallError.NO_ERROR
    }

    override fun onCallConnected(call: Call, didReconnect: Boolean) {
        if (didReconnect) {
            Timber.i("Call ${call.state.eventID} reconnected")
        } else {
            Timber.i("Call ${call.state.eventID} connected")
        }
        activeCall = call
        callIsInitialized = true
        // A reconnect skips registration because the listener and receivers are still registered
        // from the first connect of the same call.
        if (!didReconnect) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            context.registerReceiver(headsetBroadcastReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
            context.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            context.registerReceiver(bluetoothHeadsetBroadcastReceiver, IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
        }
    }

    override fun onCallDisconnected(call: Call, callError: CallError, endedBySelf: Boolean, endedExternally: Boolean) {
        if (endedBySelf) {
            Timber.i("Call ${call.state.eventID} ended by self")
        } else if (endedExternally) {
            Timber.i("Call ${call.state.eventID} ended by host")
        } else {
            Timber.i("Call ${call.state.eventID} disconnected")
        }
        // callIsInitialized is left true here, so isShuttingDown reports true until the call's
        // onCallReleased arrives.
        releaseResources()
    }

    override fun onCallFailed(call: Call, callError: CallError) {
        Timber.i("Call ${call.state.eventID} failed to connect: ${callError.name}")
        // Also reached for a call that never connected, so the receivers being unregistered below
        // may never have been registered.
        releaseResources()
    }

    override fun onCallStateUpdated(state: CallState, previousState: CallState?) {
    }

    override fun onCallReleased(call: Call) {
        Timber.i("Finished releasing resources for ${call.state.eventID}")
        // Clearing this is what lets joinCall accept the next call.
        callIsInitialized = false
    }

    /**
     * Undoes the routing and registration done for a call. It forces the audio mode back to
     * MODE_NORMAL and turns off speakerphone and Bluetooth SCO if either is on. It then stops
     * telephony callbacks and unregisters the three receivers, each in its own suppress block.
     */
    private fun releaseResources() {
        Timber.i("Releasing call resources")

        activeCall = null

        audioManager.mode = AudioManager.MODE_NORMAL
        if (audioManager.isSpeakerphoneOn) {
            Timber.i("Turning speakerphone off")
            audioManager.isSpeakerphoneOn = false
        }
        if (audioManager.isBluetoothScoOn) {
            Timber.i("Turning bluetooth sco off")
            audioManager.isBluetoothScoOn = false
            // Clearing the SCO flag alone does not end the SCO audio link, so stopBluetoothSco is
            // called as well.
            audioManager.stopBluetoothSco()
        }
        // LISTEN_NONE stops all callbacks to this listener without replacing it.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        suppress {
            context.unregisterReceiver(headsetBroadcastReceiver)
        }
        suppress {
            context.unregisterReceiver(bluetoothStateReceiver)
        }
        suppress {
            context.unregisterReceiver(bluetoothHeadsetBroadcastReceiver)
        }
    }

    override fun onUserAudioForceMutedByHost() {
        Timber.i("User's audio was force muted by host")
    }

    override fun onUserVideoForceMutedByHost() {
        Timber.i("User's video was force muted by host")
    }

    override fun onAudioPlayerFailed(ex: Exception) {
    }

    override fun onAudioInitFailed(ex: Exception) {
    }

    override fun onVideoInitFailed(ex: Exception) {
    }

    override fun onUsersInvitedToCall(userID: String, invitedUsernamesEncrypted: List<ByteArray>?) {
        Timber.i("$userID invited ${invitedUsernamesEncrypted.orEmpty().size} users to the call")
    }

    /**
     * True if the audio mode says a cellular call is active, or if the telephony state is OFFHOOK;
     * either signal alone is enough.
     */
    override val isOnTelephonyCall: Boolean get() {
        return (audioManager.mode == AudioManager.MODE_IN_CALL) || (telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK)
    }

    override val isOnExternalVoipCall: Boolean get() {
        // MODE_IN_COMMUNICATION while isOnCall is false is taken to mean another app holds the
        // audio for a VoIP call.
        return (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) && !isOnCall
    }

    override val isShuttingDown: Boolean get() {
        // True only between releaseResources and onCallReleased.
        return callIsInitialized && activeCall == null
    }

    /**
     * Ignored without an active call. Example: answering a cellular call gives OFFHOOK, which puts
     * the call on hold. Hanging up gives IDLE, which takes it off hold and reapplies the audio
     * mode stored in its state. RINGING changes nothing, so an unanswered ring leaves the call
     * running.
     */
    internal fun onCallStateChanged(state: Int) {
        val call = activeCall ?: return
        Timber.i("Telephony state changed to $state")

        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                // Telephony call ended so take the call off hold
                // and restore its audio mode.
                Timber.i("Telephony state changed to IDLE")
                call.updateOnHoldState(false)
                call.setAudioMode(call.state.audioMode)
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                Timber.i("Telephony state changed to RINGING")
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Telephony call is in progress so put the call on hold.
                Timber.i("Telephony state changed to OFFHOOK")
                call.updateOnHoldState(true)
            }
        }
    }

    private fun onHeadsetStateChanged(intent: Intent) {
        if (!isOnCall) {
            // Only handle events while on a call
            return
        }
        // The plug intent carries "state" and "microphone" as ints, with 1 meaning plugged in or
        // has a mic. A missing extra defaults to 0 and is treated as unplugged. hasMic is only
        // logged.
        val connected = intent.getIntExtra("state", 0) == 1
        val hasMic = intent.getIntExtra("microphone", 0) == 1

        Timber.i("Headset state changed. Plugged in: $connected, has mic: $hasMic")

        if (connected) {
            Timber.i("Setting current call audio mode to HEADSET")
            activeCall?.setAudioMode(AudioMode.HEADSET)
        } else {
            // Only need to reset audio output when a headset was removed.
            val audioMode = activeCall!!.state.audioMode
            // Example: unplugging while in HEADSET mode switches to BLUETOOTH if the call reports
            // a Bluetooth headset, else to NORMAL. In NORMAL or SPEAKER mode the route is left
            // alone.
            if (audioMode != AudioMode.NORMAL && audioMode != AudioMode.SPEAKER) {
                Timber.d("Resetting audio mode")
                if (activeCall!!.hasBluetoothHeadsetConnected()) {
                    Timber.i("Resetting current call audio mode to BLUETOOTH")
                    activeCall?.setAudioMode(AudioMode.BLUETOOTH)
                } else {
                    Timber.i("Resetting current call audio mode to NORMAL")
                    activeCall?.setAudioMode(AudioMode.NORMAL)
                }
            } else {
                // The headset wasn't in use so there is nothing to reset
                Timber.i("Ignoring event because we're not using a headset")
            }
        }
    }

    private fun onBluetoothStateChanged(intent: Intent) {
        if (!isOnCall) {
            // Only handle events while on a call
            return
        }
        // Missing extras default to STATE_OFF, so an intent with neither extra counts as a
        // duplicate and is ignored below.
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
        val previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)

        Timber.i("Got new bluetooth adapter state $state and previous state $previousState")

        // Skips events where the state did not actually change.
        if (previousState == state) {
            Timber.d("Got a duplicated bluetooth adapter state so ignoring")
            return
        }

        when (state) {
            // Only the off state is acted on. The route falls back to a wired headset if one is
            // connected, else to NORMAL. STATE_ON and the transition states change nothing.
            BluetoothAdapter.STATE_OFF -> {
                Timber.i("Bluetooth has been turned off")
                if (activeCall?.hasWiredHeadsetConnected() == true) {
                    Timber.i("Setting current call audio mode to HEADSET")
                    activeCall?.setAudioMode(AudioMode.HEADSET)
                } else {
                    Timber.i("Setting current call audio mode to NORMAL")
                    activeCall?.setAudioMode(AudioMode.NORMAL)
                }
            }
        }
    }

    private fun onBluetoothHeadsetStateChanged(intent: Intent) {
        if (!isOnCall) {
            // Only handle events while on a call
            return
        }
        // Missing extras default to STATE_DISCONNECTED, which the duplicate check then ignores.
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        val previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED)

        Timber.i("Got new bluetooth headset state $state and previous state $previousState")

        if (previousState == state) {
            Timber.d("Got a duplicated bluetooth headset state so ignoring")
            return
        }

        when (state) {
            // Falls back to a wired headset if one is connected, else to NORMAL.
            BluetoothProfile.STATE_DISCONNECTED -> {
                Timber.i("Disconnected from bluetooth device")
                if (activeCall?.hasWiredHeadsetConnected() == true) {
                    Timber.i("Setting current call audio mode to HEADSET")
                    activeCall?.setAudioMode(AudioMode.HEADSET)
                } else {
                    Timber.i("Setting current call audio mode to NORMAL")
                    activeCall?.setAudioMode(AudioMode.NORMAL)
                }
            }
            // A new connection always takes the route, even from speaker or a wired headset.
            // CONNECTING and DISCONNECTING fall through unhandled.
            BluetoothProfile.STATE_CONNECTED -> {
                Timber.i("Connected to bluetooth device")
                Timber.i("Setting current call audio mode to BLUETOOTH")
                activeCall?.setAudioMode(AudioMode.BLUETOOTH)
            }
        }
    }

    companion object {
        /**
         * Library file name that init looks for in the app's native library directory to decide
         * whether calling is supported.
         */
        private const val NATIVE_LIB_NPL = "libnpl.so"
    }
}
