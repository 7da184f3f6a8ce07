package com.lanbetro

import android.app.Application
import com.selrofen.di.SelrofenCoreContext
import com.selrofen.networking.NetworkClient
import com.selrofen.session.SessionManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Starts Koin for the classes that take their dependencies with `by inject()`
 * (RefreshUserProfileService), declaring them from the core context's own objects.
 */
object SelrofenKoin {
    @JvmStatic
    fun start(application: Application, coreContext: SelrofenCoreContext) {
        // A new core context replaces the declarations of an earlier start.
        if (GlobalContext.getOrNull() != null) {
            stopKoin()
        }
        startKoin {
            androidContext(application)
            modules(module {
                single<SessionManager> { coreContext.sessionManager }
                single<NetworkClient> { coreContext.networkClient }
            })
        }
    }
}
