package com.selrofen.sdk

import com.selrofen.jni.SelrofenJNIWrapper

object SelrofenSDK {

    /**
     * Statically initializes the SDK
     *
     * @param product the product to initialize
     */
    @JvmStatic
    fun initialize(product: SelrofenProduct) {
        // The native library must be loaded before any JNI wrapper call.
        System.loadLibrary("SelrofenCrypto")
        SelrofenJNIWrapper.initialize(product.type.id)
    }
}
