/*
 * Combines the SDK, network, database and core modules into one object that exposes all of them
 * plus the application context. create builds the three standalone modules first, because the core
 * module is built from them, and then wraps all four in a delegating implementation.
 */
package com.selrofen.di

import android.app.Application
import android.content.Context
import com.selrofen.sdk.SelrofenProduct

interface SelrofenCoreContext : SelrofenSDKModule, SelrofenNetworkModule, SelrofenDatabaseModule, SelrofenCoreModule {

    val context: Context

    companion object {
        fun create(context: Application, product: SelrofenProduct): SelrofenCoreContext {
            val selrofenSDKModule = SelrofenSDKModule.create(context, product)
            val selrofenNetworkModule = SelrofenNetworkModule.create(context)
            val selrofenDatabaseModule = SelrofenDatabaseModule.create(context)
            val selrofenCoreModule = SelrofenCoreModule.create(context, selrofenSDKModule, selrofenNetworkModule, selrofenDatabaseModule)
            return Impl(context, selrofenSDKModule, selrofenNetworkModule, selrofenDatabaseModule, selrofenCoreModule)
        }
    }

    /**
     * Implements every module interface by Kotlin delegation and forwards each member to the
     * instance passed in, so this class only adds the held context.
     */
    private class Impl(
        override val context: Context,
        selrofenSDKModule: SelrofenSDKModule,
        selrofenNetworkModule: SelrofenNetworkModule,
        selrofenDatabaseModule: SelrofenDatabaseModule,
        selrofenCoreModule: SelrofenCoreModule
    ) : SelrofenCoreContext,
        SelrofenSDKModule by selrofenSDKModule,
        SelrofenNetworkModule by selrofenNetworkModule,
        SelrofenDatabaseModule by selrofenDatabaseModule,
        SelrofenCoreModule by selrofenCoreModule
}
