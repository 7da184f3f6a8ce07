package com.selrofen.calling

import com.quavaria.spin.api.popcorn.PopcornEncryptionHelper
import com.selrofen.calling.connection.Call
import com.selrofen.calling.media.audio.AECType

/**
 * isOnCall is derived from activeCall, so an implementation only has to keep activeCall current.
 * joinCall reports failure through its returned CallError. proxyPort defaults to -1 alongside
 * useProxy = false.
 */
interface CallManager {

    /**
     * Return true when Calling is supported on this device, false otherwise.
     */
    val isCallingSupported: Boolean

    /**
     * Returns whether user is currently on call
     */
    val isOnCall: Boolean
        get() = activeCall != null

    /**
     * @return true when shutting down
     */
    val isShuttingDown: Boolean

    /**
     * Returns the reference of current active call
     */
    val activeCall: Call?

    /**
     * Join a call specified by a given event ID.
     */
    fun joinCall(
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
        useProxy: Boolean = false,
        proxyPort: Int = -1,
        useProxyUDP: Boolean = false,
        useTCPCalling: Boolean = false
    ): CallError

    /**
     * Returns whether user is currently on external voip call
     */
    val isOnExternalVoipCall: Boolean

    /**
     * Returns whether user is currently on telephony call
     */
    val isOnTelephonyCall: Boolean

    /**
     * Overrides the AECType used for call audio.
     */
    fun setAECOverride(aecType: AECType)

    fun setBandwidthLoggingEnabled(enabled: Boolean)

    fun setEnableHostSpeakerPhone(enabled: Boolean)

    /*
     * Selects whether to use OpenGL View to render the video or not.
     */
    fun setOpenGLEnabled(enabled: Boolean)

    /*
     * Forces the client to encode and decode audio in opus format.
     */
    fun setOpusEncodingEnabled(enabled: Boolean)

    fun setParticipantLeaveNotifierEnabled(enabled: Boolean)

    fun setSendMetaDataEnabled(enabled: Boolean)

    /*
     * Selects whether to show the debug information on screen.
     */
    fun setShowFPSEnabled(enabled: Boolean)

    /*
     * Selects whether to show the debug information on screen.
     */
    fun setShowVideoStatsEnabled(enabled: Boolean)

    /*
     * Selects whether to crop the video to a square aspect ratio or not.
     */
    fun setSquareVideoCroppingEnabled(enabled: Boolean)

    fun setVideoBackgroundColor(color: Int)
}
