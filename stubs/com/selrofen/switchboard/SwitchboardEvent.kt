// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

import com.selrofen.proto.SwitchboardProto.SwitchboardMessage

/**
 * What the switchboard reports to its delegate: a change of connection state, or a packet that
 * arrived (already decrypted and parsed).
 */
sealed class SwitchboardEvent {
    data class Connection(val connectionStatus: ConnectionStatus) : SwitchboardEvent()
    data class Message(val message: SwitchboardMessage) : SwitchboardEvent()
}
