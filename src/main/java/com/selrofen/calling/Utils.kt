package com.selrofen.calling

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.InetSocketAddress

/**
 * Small helpers of the call connection: addresses, stream ids, version numbers and the network
 * type reported to the call server.
 */
object Utils {

    /**
     * Parses "host:port" (or "[v6 address]:port") into an unresolved address, so no name lookup is
     * made here. Without a port, port 0 is used.
     */
    @JvmStatic
    fun parseInetSocketAddress(address: String): InetSocketAddress {
        val trimmed = address.trim()
        val separator = trimmed.lastIndexOf(':')
        // A bare v6 address has colons but no brackets, so it has no port.
        val hasPort = separator > 0 && (trimmed.indexOf(':') == separator || trimmed.startsWith("["))
                && !trimmed.endsWith("]")
        val host = (if (hasPort) trimmed.substring(0, separator) else trimmed).removePrefix("[").removeSuffix("]")
        val port = if (hasPort) safeParseInt(trimmed.substring(separator + 1)) else 0
        return InetSocketAddress.createUnresolved(host, port)
    }

    /**
     * Drops the hub address in front of a stream id, keeping the part after the last "/". An id
     * without "/" is returned whole.
     */
    @JvmStatic
    fun stripHubAddress(streamID: String): String {
        return streamID.substringAfterLast("/")
    }

    /**
     * The number in the text, or 0 when it is not one.
     */
    @JvmStatic
    fun safeParseInt(value: String): Int {
        return value.trim().toIntOrNull() ?: 0
    }

    /**
     * The kind of network the device is on ("wifi", "cellular", "ethernet", "vpn"), or null when
     * it is not connected or it can't be told.
     */
    @JvmStatic
    fun getNetworkType(context: Context): String? {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?: return null
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}
