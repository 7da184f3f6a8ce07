package com.selrofen.crypto.fingerprint

import android.content.Context
import com.selrofen.crypto.fingerprint.proxy.GoogleFingerprintProxy

/**
 * Entry point of fingerprint authentication: whether a fingerprint provider can be used here.
 */
object FingerprintManager {
    @JvmStatic
    fun isSupported(context: Context): Boolean = GoogleFingerprintProxy.isSupported(context)
}
