// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

/**
 * Receives the switchboard's events; set with Switchboard.setDelegate.
 */
interface SwitchboardDelegate {
    fun onConnectionEvent(event: SwitchboardEvent.Connection)
    fun onMessageEvent(event: SwitchboardEvent.Message)
}
