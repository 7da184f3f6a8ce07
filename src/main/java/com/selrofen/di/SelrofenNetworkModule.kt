package com.selrofen.di

import android.content.Context

import com.selrofen.networking.NetworkClient
import com.selrofen.networking.NetworkStatusMonitor
import com.selrofen.networking.SelrofenNetworkClient
import com.selrofen.networking.SelrofenNetworkMonitor

/**
 * Network module responsible for supplying all low-level networking dependencies
 * required for the operation of external and internal dependencies
 */
interface SelrofenNetworkModule {

    val networkClient: NetworkClient
    val networkMonitor: NetworkStatusMonitor

    /**
     * Both members are built lazily, once per Impl, so creating this module does no network setup
     * itself. Constructing SelrofenCoreModule forces networkClient through fileManager.
     */
    private class Impl(private val context: Context) : SelrofenNetworkModule {
        override val networkClient: NetworkClient by lazy {
            SelrofenNetworkClient(context)
        }
        override val networkMonitor: NetworkStatusMonitor by lazy {
            SelrofenNetworkMonitor(context)
        }
    }

    companion object {

        /**
         * Create an instance of [SelrofenNetworkModule]. Requires no prerequisites
         * other than application context
         */
        fun create(context: Context): SelrofenNetworkModule = Impl(context)
    }
}
