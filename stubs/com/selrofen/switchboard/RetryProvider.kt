// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

/**
 * Decides how long the switchboard waits before reconnecting after the connection was lost.
 */
interface RetryProvider {
    /**
     * Delay in milliseconds before reconnect attempt number attempt (0 for the first), or null to
     * stop trying.
     */
    fun nextDelay(attempt: Int): Long?
}
