package com.selrofen.testing

import android.provider.Settings
import com.lanbetro.SelrofenCore
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/**
 * What a device holds before the app starts and Robolectric's JVM lacks: the platform key store
 * and an Android ID. Tests that start the real App mark their class @LazyApplication(LazyLoad.ON)
 * and call [prepare] before anything touches the application, so App.onCreate finds both.
 */
object TestDevice {
    fun prepare() {
        ShadowLog.stream = System.out
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        AndroidKeyStoreStandIn.install()
        // Robolectric keeps secure settings in one table, whatever the resolver: none exists yet.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "3f2a9c41d0b7e865")
    }

    /**
     * Signs out as the app's logout does (switchboard, requests, session), short of restarting
     * the app: a switchboard left wanted would reconnect into the next test's app once its server
     * is gone, and knock that app's session out of its login.
     */
    fun signOut() {
        val core = SelrofenCore.coreContext ?: return
        core.switchboard.disconnect()
        core.networkClient.cancelRequests()
        core.sessionManager.logout()
    }
}
