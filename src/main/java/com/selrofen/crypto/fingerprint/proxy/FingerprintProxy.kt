package com.selrofen.crypto.fingerprint.proxy

import android.content.Context
import com.selrofen.crypto.fingerprint.FingerprintListener

/**
 * A fingerprint authentication provider. initialize must succeed before startListening.
 */
internal interface FingerprintProxy {
    fun initialize(): Boolean
    fun startListening(listener: FingerprintListener)
    fun stopListening()

    /**
     * Whether a provider can be used on this device.
     */
    interface Support {
        fun isSupported(context: Context): Boolean
    }
}
