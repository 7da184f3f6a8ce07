package com.selrofen.networking.socks

import java.net.InetAddress
import okhttp3.Dns

/**
 * Leaves name resolution to the SOCKS proxy: every host maps to a placeholder address that keeps
 * the host name, and SocksSocketFactory hands the name (not the address) to the proxy.
 */
class SocksDNS : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        return listOf(InetAddress.getByAddress(hostname, ByteArray(4)))
    }
}
