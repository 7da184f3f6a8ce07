/*
 * Contract for a call manager that takes incoming and outgoing call messages, starts and joins
 * calls, and answers, ignores or rejects a pending call. Most call operations report problems
 * through a returned CallError rather than by throwing; inviteUsersToConversationCall is the one
 * declared to throw, with a protobuf parse error. Pending and active calls are exposed separately
 * as nullable properties, and convo call states can be refreshed one conversation at a time or all
 * together.
 */
package com.selrofen.calling

import com.google.protobuf.InvalidProtocolBufferException
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.calling.participant.Participant
import com.selrofen.proto.MessageProto

interface SelrofenCallManager: CallManager {
    fun setActiveCallEventListener(listener: SelrofenCallEventListener?)

    fun processIncomingCallMessage(convo: SelrofenConvoInterface, message: SelrofenMessageInterface, callMessage: MessageProto.MessageBody.CallMessage)

    fun processOutgoingCallMessage(success: Boolean, convo: SelrofenConvoInterface, message: SelrofenMessageInterface, callMessage: MessageProto.MessageBody.CallMessage)

    fun startNewCall(vGroupID: String, participants: List<String>, useTCPCalling: Boolean,
                     audioOnly: Boolean, startWithAudio: Boolean, startWithVideo: Boolean): CallError

    fun joinExistingCall(vGroupID: String, eventID: String, useTCPCalling: Boolean,
                         audioOnly: Boolean, startWithAudio: Boolean, startWithVideo: Boolean): CallError

    fun hasPendingCall(): Boolean

    val pendingCallInfo: PendingCallInfo?

    fun answerPendingCall(useTCPCalling: Boolean, audioOnly: Boolean, startWithAudio: Boolean, startWithVideo: Boolean): CallError

    fun ignorePendingCall(): CallError

    fun rejectPendingCall(): CallError

    /**
     * Declared so Java callers must handle a payload that fails to parse.
     */
    @Throws(InvalidProtocolBufferException::class)
    fun inviteUsersToConversationCall(userIDHashes: List<String>, vGroupID: String)

    fun inviteUsersToConnectedCall(userIDHashes: List<String>)

    val activeCallInfo: ActiveCallInfo?

    fun disconnectFromActiveCall() {
        // The no-argument form always asks for a quick disconnect.
        disconnectFromActiveCall(true)
    }

    fun disconnectFromActiveCall(quickDisconnect: Boolean)

    fun setManualHostValues(hostAddress: String?, hostV6Address: String?)

    val manualHostValues: Pair<String?, String?>

    fun updateConvoCallStates()

    /**
     * By default, forceOnlyConvoMessages is false, and the Boolean result reports the outcome for
     * this single conversation.
     */
    fun refreshConvoCallState(convo: SelrofenConvoInterface, forceOnlyConvoMessages: Boolean = false): Boolean

    /**
     * By default, includeInvites is false, and the result is null when there is no matching
     * message.
     */
    fun getNewestActiveCallMessage(vGroupID: String, includeInvites: Boolean = false): SelrofenMessageInterface?

    fun getActiveCallMessages(vGroupID: String, forceOnlyConvoMessages: Boolean = false): List<SelrofenMessageInterface>

    fun getCallUser(participant: Participant): SelrofenUserInterface?

    fun getCallingVersion(): Int {
        // Default calling version is 2, and implementers may override it.
        return 2
    }

    /**
     * Describes how a call ended: its event ID, the resulting error, whether the host ended it,
     * and whether this user is the host.
     */
    data class CallEndEvent(val eventID: String, val callError: CallError, val endedByHost: Boolean, val userIsHost: Boolean)

    /**
     * Sticky event for the screen the user returns to after a call: whether to show the call
     * rating dialog and the meeting-ended toast (ValidSessionActivity handles it outside the call
     * screen).
     */
    data class CallDialogEvent(val showCallRatingDialog: Boolean, val showMeetingEndedToast: Boolean)
}
