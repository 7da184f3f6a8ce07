package com.selrofen.networking

/**
 * Psiphon tunnel settings: the tunnel's JSON configuration and whether diagnostics are on.
 */
data class PsiphonConfig(val config: String, val debugMode: Boolean) : ProxyConfig
