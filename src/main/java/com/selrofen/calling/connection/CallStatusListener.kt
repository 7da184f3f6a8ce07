/*
 * Callback interface for following a call: state changes with the prior state, connects,
 * disconnects, invitations, failures, release, media setup errors and mutes forced by the host.
 */
package com.selrofen.calling.connection

import com.selrofen.calling.CallError

public interface CallStatusListener {
    /**
     * previousState is nullable, so handlers must accept an update that has no prior state.
     */
    public fun onCallStateUpdated(state: CallState, previousState: CallState?)
    public fun onCallConnected(call: Call, didReconnect: Boolean)
    public fun onCallDisconnected(call: Call, callError: CallError, endedBySelf: Boolean, endedExternally: Boolean)
    public fun onUsersInvitedToCall(userID: String, invitedUsernamesEncrypted: List<ByteArray>?)
    public fun onCallFailed(call: Call, callError: CallError)
    public fun onCallReleased(call: Call)
    public fun onAudioInitFailed(ex: Exception)
    public fun onAudioPlayerFailed(ex: Exception)
    public fun onVideoInitFailed(ex: Exception)
    public fun onUserAudioForceMutedByHost()
    public fun onUserVideoForceMutedByHost()
}
