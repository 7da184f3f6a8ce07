package com.selrofen.networking.proxy

import android.content.Context
import com.selrofen.networking.NetworkStatusMonitor
import java.net.InetSocketAddress
import java.net.Proxy
import timber.log.Timber

/**
 * The Warp proxy: a local SOCKS endpoint set up from a registration JSON. The registration is read
 * from config; the helper stores a new registration. The tunnel engine itself is not part of this
 * build, so no SOCKS port is ever reported: getSocksProxy() stays Proxy.NO_PROXY (whose address is
 * null) and the network client connects directly.
 */
class WarpProxy(
    private val context: Context,
    private val networkMonitor: NetworkStatusMonitor,
    val config: String,
    private val helper: Helper,
    private val debugMode: Boolean = false
) : SelrofenProxy {

    /**
     * Stores the registration the proxy obtained, so the next start reuses it.
     */
    interface Helper {
        fun saveRegistrationConfig(registrationConfig: String): Boolean
    }

    override val hostname: String = SelrofenProxy.DEFAULT_PROXY_HOSTNAME

    /**
     * Stays -1 while no tunnel is listening.
     */
    override var socksPort: Int = -1
        private set

    private var deallocated = false

    init {
        Timber.i("Creating warp proxy, debug: $debugMode")
    }

    override fun getSocksProxy(): Proxy {
        return if (socksPort > 0) {
            Proxy(Proxy.Type.SOCKS, InetSocketAddress(hostname, socksPort))
        } else {
            Proxy.NO_PROXY
        }
    }

    /**
     * Called before every request (ProxyStatusInterceptor). Without a running tunnel there is
     * nothing to restart; after deallocate() this does nothing either.
     */
    @Synchronized
    fun restartIfNecessary() {
        if (deallocated) return
        if (socksPort <= 0 && networkMonitor.isConnected()) {
            Timber.d("Warp tunnel is not available, requests go out directly")
        }
    }

    @Synchronized
    override fun deallocate() {
        Timber.i("Deallocating warp proxy")
        deallocated = true
        socksPort = -1
    }
}
