package com.selrofen.di

import android.content.Context

import com.lanbetro.selrofen.SelrofenDBAdapter

/**
 * Database module responsible for supplying low-level database dependencies
 * required for the operation of external and internal dependencies
 */
interface SelrofenDatabaseModule {

    val databaseAdapter: SelrofenDBAdapter

    private class Impl(private val context: Context) : SelrofenDatabaseModule {
        /**
         * Built on first read, once per Impl. Constructing SelrofenCoreModule reads it for the
         * session manager, so it is created then.
         */
        override val databaseAdapter: SelrofenDBAdapter by lazy {
            SelrofenDBAdapter(context)
        }
    }

    companion object {

        /**
         * Create an instance of [SelrofenDatabaseModule]. Requires no prerequisites
         * other than application context
         */
        fun create(context: Context): SelrofenDatabaseModule = Impl(context)
    }
}
