/*
 * Lifecycle phases of a call, as carried in CallState.status.
 */
package com.selrofen.calling.connection

public enum class CallStatus {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED,
}
