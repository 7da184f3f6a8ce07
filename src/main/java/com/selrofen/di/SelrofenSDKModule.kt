package com.selrofen.di

import android.content.Context

import com.selrofen.sdk.SelrofenCipher
import com.selrofen.sdk.SelrofenContextFactory
import com.selrofen.sdk.SelrofenDevice
import com.selrofen.sdk.SelrofenKeyGenerator
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.sdk.SelrofenSDK
import com.selrofen.sdk.SelrofenSDKCipher
import com.selrofen.sdk.SelrofenSDKContextFactory
import com.selrofen.sdk.SelrofenSDKDevice
import com.selrofen.sdk.SelrofenSDKKeyGenerator

/**
 * SDK framework module responsible for supplying and initializing the
 * required Selrofen SDK framework dependencies
 */
interface SelrofenSDKModule {

    val product: SelrofenProduct
    val device: SelrofenDevice
    val cipher: SelrofenCipher
    val keyGenerator: SelrofenKeyGenerator
    val contextFactory: SelrofenContextFactory

    /**
     * @param product See [SelrofenProduct]
     */
    private class Impl(
        private val context: Context,
        override val product: SelrofenProduct
    ) : SelrofenSDKModule {

        /**
         * This runs in the constructor, so create() has initialized the SDK before a caller can
         * read any member.
         */
        init {
            // The Selrofen SDK must be initialized before any other functions
            SelrofenSDK.initialize(product)
        }

        override val device: SelrofenDevice by lazy {
            SelrofenSDKDevice(context)
        }
        /**
         * These are getters, not stored values, so each read builds a new instance. Every
         * contextFactory read also builds a fresh cipher. Only device is shared, created once on
         * first read.
         */
        override val cipher: SelrofenCipher get() = SelrofenSDKCipher()
        override val keyGenerator: SelrofenKeyGenerator get() = SelrofenSDKKeyGenerator()
        override val contextFactory: SelrofenContextFactory get() =
            SelrofenSDKContextFactory(cipher, device)
    }

    companion object {

        /**
         * Create an instance of [SelrofenSDKModule]
         *
         * @param product See [SelrofenProduct]
         */
        fun create(context: Context, product: SelrofenProduct): SelrofenSDKModule = Impl(
            context, product
        )
    }
}
