package com.selrofen.calling

import com.selrofen.calling.connection.CallState

/**
 * Told of everything that happens to the active call: its connection state, how it ended, media
 * errors, and what the host or the admin did.
 */
interface SelrofenCallEventListener {

    fun onCallConnecting()

    fun onCallConnected(state: CallState)

    fun onCallReconnecting(state: CallState)

    fun onCallStateUpdated(state: CallState)

    fun onCallDisconnected(state: CallState, callError: CallError = CallError.NO_ERROR)

    fun onCallEnded(state: CallState, callError: CallError)

    fun onCallMissed(state: CallState)

    fun onCallFailed(callError: CallError)

    fun onAdminDisabledCalling()

    fun onAdminDisabledVideo()

    fun onAudioInitError(ex: Exception)

    fun onAudioPlayerError(ex: Exception)

    fun onVideoInitError(ex: Exception)

    fun onAudioForceMutedByHost()

    fun onVideoForceMutedByHost()

    fun onUsersInvited(inviter: String, invitees: List<String>)
}
