/*
 * Holds a server's base URL with optional debug, certificate and proxy settings.
 */
package com.selrofen.networking

data class Server @JvmOverloads constructor(
    val baseURL: String,
    val debugMode: Boolean = false,
    val certificates: List<String> = listOf(),
    val proxyConfig: ProxyConfig? = null
)
