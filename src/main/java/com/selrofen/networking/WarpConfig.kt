package com.selrofen.networking

import com.selrofen.networking.proxy.WarpProxy

/**
 * Warp proxy settings: the stored registration JSON and the helper that saves a new registration.
 */
data class WarpConfig(val registrationJson: String, val helper: WarpProxy.Helper) : ProxyConfig
