/*
 * Builds sockets that route every connection through one SOCKS proxy. Each createSocket overload
 * starts from an unconnected SocksSocket; the overloads that take a target also bind (when given a
 * local address) and connect it before returning. The connect override is what keeps targets
 * unresolved.
 */
package com.selrofen.networking.socks

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory

/**
 * Creates sockets that connect through the SOCKS proxy at socksProxyAddress. Targets are passed
 * on unresolved by name (see SocksDNS), so the proxy resolves them.
 */
class SocksSocketFactory(private val socksProxyAddress: SocketAddress) : SocketFactory() {

    private class SocksSocket(proxy: Proxy) : Socket(proxy) {
        override fun connect(endpoint: SocketAddress?, timeout: Int) {
            val target = if (endpoint is InetSocketAddress) {
                // hostString returns the given host name without a reverse lookup, so with
                // SocksDNS's placeholder addresses the real name reaches the proxy. The port is
                // kept unchanged.
                InetSocketAddress.createUnresolved(endpoint.hostString, endpoint.port)
            } else {
                endpoint
            }
            super.connect(target, timeout)
        }
    }

    override fun createSocket(): Socket = SocksSocket(Proxy(Proxy.Type.SOCKS, socksProxyAddress))

    override fun createSocket(host: String, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        createSocket().apply {
            // Binding has to come before connecting, because a socket that is already connected
            // cannot be bound.
            bind(InetSocketAddress(localHost, localPort))
            connect(InetSocketAddress(host, port))
        }

    /**
     * An InetAddress target also passes through the connect override, so it is sent to the proxy
     * by its host string.
     */
    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().apply { connect(InetSocketAddress(host, port)) }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        createSocket().apply {
            bind(InetSocketAddress(localAddress, localPort))
            connect(InetSocketAddress(address, port))
        }
}
