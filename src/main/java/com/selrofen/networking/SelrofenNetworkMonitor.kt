/*
 * Reports connectivity as CONNECTED, CONNECTING or DISCONNECTED, worked out again on every read
 * from the active network info. It registers itself in init for CONNECTIVITY_ACTION broadcasts and
 * pushes a freshly read status into rx for each one. The processor is a PublishProcessor, so
 * subscribers only see statuses emitted after they subscribe; the status emitted in init cannot
 * reach anyone.
 */
package com.selrofen.networking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.processors.PublishProcessor
import timber.log.Timber

class SelrofenNetworkMonitor(private val context: Context) : BroadcastReceiver(), NetworkStatusMonitor {

    private val events = PublishProcessor.create<NetworkStatus>()

    /**
     * Looked up from the context on each access, not cached.
     */
    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        events.onNext(status)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(this, filter)
    }

    override val rx: Flowable<NetworkStatus>
        get() = events

    /**
     * No active network info counts as DISCONNECTED.
     */
    override val status: NetworkStatus
        get() = getInfo()?.let { networkStatus(it) } ?: NetworkStatus.DISCONNECTED

    override fun getInfo(): NetworkInfo? {
        return connectivityManager.activeNetworkInfo
    }

    override fun onReceive(c: Context?, intent: Intent?) {
        // Ignores null intents and any other action.
        if (intent?.action != ConnectivityManager.CONNECTIVITY_ACTION) {
            return
        }
        Timber.i("Received connectivity event")
        events.onNext(status)
    }

    /**
     * Each check reads status anew, so two checks in a row may disagree if connectivity changes
     * between them.
     */
    override fun isConnected(): Boolean {
        return status === NetworkStatus.CONNECTED
    }

    override fun isConnecting(): Boolean {
        return status === NetworkStatus.CONNECTING
    }

    override fun isDisconnected(): Boolean {
        return status === NetworkStatus.DISCONNECTED
    }

    private fun networkStatus(info: NetworkInfo): NetworkStatus? {
        return when {
            // Must come before the isConnected case because isConnectedOrConnecting is also true
            // when connected; a connected network gives false here, then CONNECTED below.
            info.isConnectedOrConnecting && !info.isConnected -> NetworkStatus.CONNECTING
            info.isConnected -> NetworkStatus.CONNECTED
            else -> NetworkStatus.DISCONNECTED
        }
    }

}
