package com.selrofen.networking

/**
 * Proxy settings handed to the network client through Server.proxyConfig; the concrete type
 * chooses the proxy that SelrofenNetworkClient starts.
 */
interface ProxyConfig
