package com.selrofen.testing

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.os.SystemClock
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.contacts.ContactFetcher
import com.selrofen.enterprise.App
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.messaging.NotificationManager
import com.selrofen.sdk.ProductType
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.server.SelrofenServer
import java.lang.reflect.Proxy
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import timber.log.Timber

/**
 * What a device holds before the app starts and Robolectric's JVM lacks: the platform key store
 * and an Android ID. Tests that start the real App mark their class @LazyApplication(LazyLoad.ON)
 * and call [prepare] before anything touches the application, so App.onCreate finds both.
 */
object TestDevice {
    fun prepare(androidId: String = "3f2a9c41d0b7e865") {
        ShadowLog.stream = System.out
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        AndroidKeyStoreStandIn.install()
        // Robolectric keeps secure settings in one table, whatever the resolver: none exists yet.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, androidId)
        // A new process starts with the push service's process-wide flags clear (the tests share one JVM,
        // and a registration in an earlier test suppresses the next server message).
        for (flag in listOf("ignoreNextServerNotification", "ignoreNotifications"))
            SelrofenFcmMessagingService::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
        // Nor has its EventBus anything queued for the main thread: an event queued for an earlier test's screen, whose
        // message Robolectric's looper reset dropped, would leave the main-thread poster marked busy for good.
        val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(EventBus.getDefault())
        val queue = poster.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(poster)
        val poll = queue.javaClass.getDeclaredMethod("poll").apply { isAccessible = true }
        while (poll.invoke(queue) != null) Unit
        poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
        // Nor a contacts reader: the app's keeps its first context and the phone book it read then (an earlier test's,
        // perhaps read with no phone book at all) for the whole process.
        ContactFetcher::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Nor RxJava's threads of an earlier test: the computation pool hands work to its threads in turn, and one left
        // blocked by an earlier test's work would hold every later task handed to it.
        io.reactivex.rxjava3.schedulers.Schedulers.shutdown()
        io.reactivex.rxjava3.schedulers.Schedulers.start()
    }

    /**
     * The app's core layer alone (tests with their own plain Application, no App), pointed at [server]: the device
     * [prepare]d with [androidId], the core initialised for the product, its events on an EventBus of its own (the
     * app's notification manager, which App sets, is UI: here the core's notifications go nowhere); then [server]
     * started, its enterprise configuration loaded as the config download hands it out, and networking on it.
     */
    fun startCore(androidId: String, server: SelrofenServer): Application {
        prepare(androidId)
        val app = ApplicationProvider.getApplicationContext<Application>()
        SelrofenCore.initialize(app, SelrofenProduct(ProductType.PRODUCT_PRO, 1L))
        SelrofenCore.registerEventBus(EventBus.builder().build())
        SelrofenCore.setNotificationManager(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(NotificationManager::class.java)) { _, _, _ -> null } as NotificationManager)
        server.start()
        check(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))
        check(SelrofenCore.initializeNetworking("", false))
        return app
    }

    /** Undoes [startCore]: signed out, [server] shut down and the core's database deleted, for the next test to start from none. */
    fun stopCore(server: SelrofenServer) {
        signOut()
        server.shutdown()
        SelrofenCore.coreContext?.databaseAdapter?.deleteDb()
    }

    /**
     * A fresh install before registration, on the started [server] that takes only the users its administrator
     * provisioned: [username] with the initial [password]. The app has its push token, its package is signed
     * ([signAppPackage]) and it may read the contacts. Call [prepare] before starting the server.
     */
    fun provisioned(server: SelrofenServer, username: String, password: String): App {
        server.openRegistration = false
        server.provisionUser(username, password)
        val app = ApplicationProvider.getApplicationContext<App>()
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-" + username.substringBefore('.'))
        signAppPackage(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        return app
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

/**
 * Every installed package is signed on a device; Robolectric installs the app's own without a
 * signature. The app is one of the browsers AppAuth lists (WebViewActivity), and it reads each
 * browser's signatures when a login or registration screen builds the SSO provider.
 */
fun signAppPackage(app: Application) {
    @Suppress("DEPRECATION")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .signatures = arrayOf(Signature(ByteArray(16) { it.toByte() }))
}

/**
 * On a device the work library's startup provider initialises WorkManager as the app starts;
 * Robolectric starts no library providers. Once per JVM, as WorkManager allows.
 */
fun startWorkManager(app: Context) {
    try {
        WorkManager.getInstance(app)
    } catch (e: IllegalStateException) {
        WorkManager.initialize(app, Configuration.Builder().build())
    }
}

/**
 * Robolectric's elapsed time stands still while the wall clock runs; LoginUtil.clockTampered compares their
 * difference with the one the login stored whenever a screen starts. Moves the elapsed clock on as the wall
 * clock went, as on a device.
 */
fun keepElapsedClockWithWallClock() {
    val stored = SelrofenSession.getActiveSession()!!.settings.systemLocalDifference
    val now = System.currentTimeMillis()
    val behind = (stored + now / 1000) * 1000 + now % 1000 - SystemClock.elapsedRealtime()
    if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind))
}

/** The one intent the restarted app opens, from the start ProcessPhoenix made ([rebirth], see ShadowProcessPhoenix). */
@Suppress("DEPRECATION")
fun restartIntentOf(rebirth: Intent): Intent = rebirth.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single()
