package com.selrofen.networking

/**
 * Connectivity of the device's active network, as NetworkStatusMonitor reports it.
 */
enum class NetworkStatus {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
