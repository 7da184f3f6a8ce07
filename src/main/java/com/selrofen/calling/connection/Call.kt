/*
 * Declares the contract for one call: a current CallState snapshot, a Flowable of state changes,
 * and commands to connect, end, route audio, hold, control media streams and force-mute
 * participants.
 */
package com.selrofen.calling.connection

import com.selrofen.calling.media.audio.AudioMode

import io.reactivex.rxjava3.core.Flowable

public interface Call {
    public val state: CallState
    public val availableAudioModes: List<AudioMode>
    public val stateUpdates: Flowable<CallState>
    public fun connect()
    /**
     * Both flags default to false, so disconnect() with no arguments passes false for each;
     * endCall takes only the quick flag.
     */
    public fun disconnect(quickDisconnect: Boolean = false, endedExternally: Boolean = false)
    public fun endCall(quickDisconnect: Boolean = false)
    public fun setAudioMode(audioMode: AudioMode)
    public fun updateOnHoldState(isOnHold: Boolean)

    public fun startVideoStream()
    public fun startAudioStream()

    public fun stopVideoStream()
    public fun stopAudioStream()

    public fun setAudioOnlyMode(enableAudioOnlyMode: Boolean)

    public fun notifyParticipantInvited(encryptedInvitedUsernames: List<ByteArray>)

    public fun forceMuteAudio(userID: String)

    public fun hasWiredHeadsetConnected(): Boolean

    public fun hasBluetoothHeadsetConnected(): Boolean

    public companion object {
        const val PARTICIPANT_ID_ALL = "all"
    }
}
