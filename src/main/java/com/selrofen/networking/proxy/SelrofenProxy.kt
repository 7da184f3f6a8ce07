package com.selrofen.networking.proxy

import java.net.Proxy

interface SelrofenProxy {
    /**
     * Gets the hostname of the proxy server; generally "localhost".
     */
    val hostname: String

    /**
     * Gets the SOCKS port of the proxy server.
     */
    val socksPort: Int

    /**
     * Gets the SOCKS [Proxy] instance for plumbing through HTTP traffic.
     */
    fun getSocksProxy(): Proxy

    /**
     * Stops the internal proxy service and releases all resources.
     */
    fun deallocate()

    companion object {
        // PsiphonProxy uses this as its fixed hostname when building the SOCKS address.
        const val DEFAULT_PROXY_HOSTNAME = "localhost"
    }
}
