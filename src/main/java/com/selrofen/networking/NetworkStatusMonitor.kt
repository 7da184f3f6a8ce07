package com.selrofen.networking

import android.net.NetworkInfo

import io.reactivex.rxjava3.core.Flowable

/**
 * Read status or the is* checks for a one-off snapshot, and subscribe to rx to react to later
 * connectivity changes.
 */
interface NetworkStatusMonitor {

    /**
     * Asynchronous data stream. Updates related to network connectivity
     */
    val rx : Flowable<NetworkStatus>

    /**
     * Current [NetworkStatus]. [NetworkStatus]
     * can be used for more granular checks on connectivity
     */
    val status : NetworkStatus

    /**
     * @return Network Info
     */
    fun getInfo(): NetworkInfo?

    /**
     * Current connected status from a [NetworkStatus]
     */
    fun isConnected(): Boolean

    /**
     * Current disconnected status from a [NetworkStatus]
     */
    fun isDisconnected(): Boolean

    /**
     * Current connecting status from a [NetworkStatus]
     */
    fun isConnecting(): Boolean
}
