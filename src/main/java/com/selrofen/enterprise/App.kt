package com.selrofen.enterprise

import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.jakewharton.processphoenix.ProcessPhoenix
import com.lanbetro.SelrofenCore
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenKeyPairFactory
import com.squareup.leakcanary.RefWatcher
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.android.updater.SelrofenUpdater
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.analytics.ConsoleAnalytics
import com.selrofen.enterprise.analytics.CountlyAnalytics
import com.selrofen.enterprise.bugreporting.BugsnagBugReporter
import com.selrofen.enterprise.bugreporting.ConsoleBugReporter
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.di.SelrofenAppContext
import com.selrofen.enterprise.logs.SelrofenLog
import com.selrofen.enterprise.notifications.FcmUtils
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.settings.ThemeManager
import com.selrofen.enterprise.util.AppResetReason
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.UncaughtCrashHandler
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker
import com.selrofen.networking.NetworkStatus
import com.selrofen.registration.LoginDetails
import com.selrofen.sdk.ProductType
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.utils.HexUtils

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.shortcutManager

import timber.log.Timber

class App : MultiDexApplication() {

    /**
     * Messenger builds get the messenger product, all others the pro product. It is built at
     * construction, so it is ready when onCreate creates the app context.
     */
    private val selrofenProduct = if (BuildUtils.isMessengerBuild()) SelrofenProduct(ProductType.PRODUCT_MESSENGER, 5960311L)
                               else SelrofenProduct(ProductType.PRODUCT_PRO, 5960311L)

    // Analytics whose proxy is updated when networking is initialized
    private var countlyAnalytics: CountlyAnalytics? = null

    override fun onCreate() {
        super.onCreate()

        // Setup logging
        SelrofenLog.init(this)

        // Register uncaught exception handler
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Wraps the previous default handler so the crash handler can hand off to it.
        Thread.setDefaultUncaughtExceptionHandler(UncaughtCrashHandler(this, defaultExceptionHandler))

        Timber.i("Initializing base App state")

        // Initialize our AppContext
        appContext = SelrofenAppContext.create(this, selrofenProduct)
        // Runs after appContext exists, since the shredder service comes from it.
        appContext.fileShredderService.cleanupShredderFiles()

        // Set default values for preferences that aren't set yet
        PreferenceUtil.applyUnsetDefaultValues(this)

        // Setup logging
        if (PreferenceUtil.enableLogs(this)) {
            SelrofenLog.setEnabled(true)
        }

        if (!BuildUtils.isProductionVariant()) {
            // enable logs for all priorities in normal builds
            val emulateProdLogs = PreferenceUtil.emulateProdLogs(this)
            // INFO when emulating production logs, otherwise VERBOSE. This applies only to
            // non-production variants.
            when {
                emulateProdLogs -> SelrofenLog.setMinimumPriority(Log.INFO)
                !emulateProdLogs -> SelrofenLog.setMinimumPriority(Log.VERBOSE)
            }
        }

        /* Begin Selrofen Core initializing */
        if (!BuildUtils.isProductionVariant()) {
            // In non-production variants the console reporter is always added. Bugsnag is added
            // alongside it when a key is set.
            Timber.d("Enabling console bug reporter")
            SelrofenBugReporter.use(ConsoleBugReporter())
        }

        // Add bug reporters to Selrofen Core
        if (!BuildUtils.isProductionVariant() && !BUGSNAG_API_KEY.isNullOrEmpty()) {
            Timber.d("Enabling BugSnag bug reporter")
            SelrofenBugReporter.use(BugsnagBugReporter(this, appContext.networkClient, BUGSNAG_API_KEY))
        }

        // Enable extra debug logs in Core Products
        SelrofenCore.enableDebugLogs = !BuildUtils.isProductionVariant()

        // This is the same default EventBus used by subscribe and postEvent, so core events reach
        // app subscribers.
        SelrofenCore.registerEventBus(eventBus)
        SelrofenCore.setNotificationManager(appContext.notificationManager)

        // Enable Compliance Mode
        Timber.d("Enabling Selrofen Compliance mode")
        SelrofenCore.enableComplianceMode()

        // Enable Sending Link Previews
        val sendLinkPreviews = PreferenceUtil.isSendLinkPreviewsEnabled(this)
        if (sendLinkPreviews) {
            Timber.d("Enabled send link previews")
        }
        SelrofenCore.enableSendLinkPreviews(sendLinkPreviews)

        // Enable getting images for message previews
        SelrofenCore.enableLinkPreviewImages(true)
        Timber.d("Enabled link preview images")

        // Enable Link Previews with Errors
        SelrofenCore.enableLinkPreviewsWithErrors = true
        Timber.d("Enabled Link Previews with errors")

        // Change the rate at which new normal keypairs are created
        if (BuildUtils.isMessengerBuild()) {
            // 1 hour = 3600 seconds. Because of the else-if, messenger builds ignore the
            // alpha/beta override below.
            val newExpirationTime = TimeUnit.HOURS.toSeconds(1)
            Timber.i("Updating normal keypair expiration time to $newExpirationTime seconds")
            SelrofenKeyPairFactory.keyExpirationTimeNormal = newExpirationTime
        }
        // Enable configuring the Normal KeyPair expiration time
        else if (BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant()) {
            val expirationTime = PreferenceUtil.getKeyPairExpirationTimeOverride(this)
            Timber.d("Updating normal keypair expiration time to $expirationTime seconds")
            SelrofenKeyPairFactory.keyExpirationTimeNormal = expirationTime
        }

        // Change the rate at which skipped keypairs are created
        if (BuildUtils.isProBuild() || BuildUtils.isMessengerBuild()) {
            Timber.i("Updating keypair expiration time to 7 days")
            // 7 days = 604800 seconds.
            SelrofenKeyPairFactory.keyExpirationTimeSkipped = TimeUnit.DAYS.toSeconds(7)
        }

        val enterpriseBuild = BuildUtils.isEnterpriseBuild()
        if (enterpriseBuild) {
            Timber.d("Enabled updated keypair expiration logic")
        }
        // true for every build except enterprise builds.
        SelrofenCore.useUpdatedKeyPairLogic = !enterpriseBuild

        // Disable SelrofenCore contacts APIs
        SelrofenCore.enableContactFinder = false

        // Enable one line control messages
        SelrofenCore.enableOneLineControlMessages = true
        Timber.d("Enabled one line control messages")

        // Route traffic through the warp proxy if enabled
        val enableWarpProxy = PreferenceUtil.useCloudflareWarpProxy(this)
        if (enableWarpProxy) {
            Timber.i("Enabled warp proxy")
        }
        SelrofenCore.useWarpProxy = enableWarpProxy

        // Disable escape links
        SelrofenCore.enableEscapeLink = false

        // Set the correct theme
        setTheme(ThemeManager.getCurrentTheme().themeRes)
        /* End Selrofen Core initializing */

        // Initialize the NotificationManager
        appContext.notificationManager.installNotificationChannels()

        // Register Lifecycle Callbacks to track the current visible activities
        registerActivityLifecycleCallbacks(appContext.lifecycleMonitor)

        Timber.i("Finished initializing base App state")
    }

    @get:JvmName("isInitializedProperty")
    var isInitialized = false
        private set

    // Callers use both the property and the accessor form
    fun isInitialized(): Boolean = isInitialized

    // Initializes the rest of the application, only once
    fun initializeApplication() {
        // The flag is set before any work runs, so a second call returns at once even if the first
        // one threw partway through.
        if (isInitialized) {
            return
        }
        isInitialized = true

        Timber.d("Initializing App")

        initializeNetworking()

        // Enable analytics
        if (!BuildUtils.isProductionVariant()) {
            Timber.d("Enabling console analytics")
            SelrofenAnalytics.use(ConsoleAnalytics())
        }

        // Listen for changes to networking status and act accordingly
        lastSeenNetworkStatus = appContext.networkMonitor.status
        // Observed on the io scheduler and held in appBag, which keeps it alive for the app's
        // lifetime.
        val networkListener = appContext.networkMonitor.rx
                .subscribeOn(Schedulers.io())
                .subscribe { status ->
                    Timber.i("Network status changed to $status")

                    // Any status other than CONNECTED drops the switchboard connection, so it
                    // never stays open on a lost or changed network.
                    if (status != NetworkStatus.CONNECTED) {
                        appContext.switchboard.disconnect()
                    }

                    // A re-login fires only on the change from any other status to CONNECTED while
                    // a session is logged in. Repeated CONNECTED emissions do not trigger it,
                    // because lastSeenNetworkStatus was seeded from the monitor before
                    // subscribing.
                    if (lastSeenNetworkStatus != NetworkStatus.CONNECTED &&
                            status == NetworkStatus.CONNECTED && appContext.sessionManager.isLoggedIn()) {
                        Timber.i("Logging in after reconnecting to the network")
                        appContext.loginManager.login(LoginDetails()).subscribe()
                    }

                    lastSeenNetworkStatus = status
                }
        appBag.add(networkListener)

        // Check for the FCM token
        if (SelrofenDBAdapter.doesDBExist(this) && FcmUtils.getToken(this).isEmpty()) {
            Timber.e("App is missing an FCM token")
            FcmUtils.refreshToken(this)
        }


        // Update checks are registered only for non-production, non-enterprise builds with a key
        // set.
        if (!BuildUtils.isProductionVariant() && !BuildUtils.isEnterpriseBuild() && SELROFEN_FTP_KEY.isNotEmpty()) {
            SelrofenUpdater.registerForUpdates(this, SELROFEN_FTP_KEY)
        }
    }

    // Deletes the current database and clears SharedPreferences
    // Initializes to the same state as after installing the app
    @JvmOverloads
    fun resetApp(restartAfter: Boolean = false, transferUsername: Boolean = false) {
        Timber.w("Starting app reset")

        // Disconnect from the Switchboard
        appContext.switchboard.disconnect()

        // Stop pending workers which are doing work
        SelrofenFCMLoginWorker.cancel()

        // Grab the username to pass along if specified
        val username = if (appContext.sessionManager.isLoggedIn()) appContext.sessionManager.activeSession?.username
                       else if (SelrofenDBAdapter.doesDBExist(this)) SharedPreferencesHelper.getDefaultSharedPreferences(this).getString("accountUsername", null)
                       else null

        // Prevent needing to fetch a new FCM Token upon resetting
        val fcmToken = FcmUtils.getToken(this)

        // Delete the database
        Timber.i("Deleting device files")
        // The username and FCM token are read above on purpose. The database and SharedPreferences
        // are wiped from here on, and both would be gone afterwards.
        appContext.databaseAdapter.deleteDb()

        // Empty all the SharedPreferences
        SharedPreferencesHelper.clearAllSharedPreferences(this)

        // Clear keystore so salt can be recreated
        Timber.i("Clearing keystore keys")
        appContext.androidKeyStore.clear()

        // Clear out all cached and saved files
        listOf(filesDir.listFiles().filterNotNull(), cacheDir.listFiles().filterNotNull())
            .flatten()
            .forEach {
                // Visits each top-level entry of filesDir and cacheDir and everything beneath it.
                // The delete results are not checked, so one failure does not stop the reset.
                it.walkBottomUp().forEach {
                    Timber.d("Deleting ${it.absolutePath}")
                    it.delete()
                }
            }

        // Clear any dynamic android shortcuts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            shortcutManager.removeAllDynamicShortcuts()
        }

        // Save the device salt again
        Timber.d("Restoring device salt: ${HexUtils.toHexString(appContext.device.salt)}")
        // Writes back the salt still held in memory by the device object after preferences and
        // keystore were cleared. The device keeps the same salt across a reset.
        appContext.device.saveSalt()

        // Restore the FCM Token so we dont need to grab a new one after re-logging in
        if (fcmToken.isNotEmpty()) {
            Timber.d("Restoring FcmToken")
            FcmUtils.saveToken(this, fcmToken)
        }

        Timber.w("Done resetting app")

        if (restartAfter) {
            // transferUsername has an effect only when restartAfter is true. Otherwise the
            // username is discarded.
            if (transferUsername) {
                restartApp(username)
            } else {
                restartApp()
            }
        }
    }

    // The same reset, for callers that say why
    @JvmOverloads
    fun resetApp(reason: AppResetReason, restartAfter: Boolean = false, transferUsername: Boolean = false) {
        Timber.w("Resetting app: $reason")
        resetApp(restartAfter, transferUsername)
    }

    // specify default value to match java
    @JvmOverloads
    fun restartApp(username: String? = null) {
        Timber.d("Restarting app with username: $username")
        val intent = Intent(this, DashboardActivity::class.java)
        // Restore the username if there is one
        if (!username.isNullOrEmpty()) {
            intent.putExtra("currentUsername", username)
        }
        // Kills the current process and starts a new one with this intent, so every in-memory
        // state, including appContext, is rebuilt.
        ProcessPhoenix.triggerRebirth(this, intent)
    }

    companion object {

        private const val BUGSNAG_API_KEY = "YOUR_BUGSNAG_API_KEY"

        private const val SELROFEN_FTP_KEY = ""

        /**
         * Assigned in onCreate. Reading it earlier throws UninitializedPropertyAccessException.
         */
        @JvmStatic
        @get:JvmName("appContextProperty")
        lateinit var appContext: SelrofenAppContext
            private set

        // Callers use both the property and the accessor form
        @JvmStatic
        fun getAppContext(): SelrofenAppContext = appContext

        private val eventBus: EventBus = EventBus.getDefault()

        // Holds app-wide subscriptions
        val appBag = CompositeDisposable()

        var memoryLeakMonitor: RefWatcher? = null

        @JvmStatic
        fun subscribe(any: Any) {
            // EventBus throws when an object is registered twice or has no subscriber methods.
            // Such failures are swallowed here.
            try {
                eventBus.register(any)
            } catch (ignore: Exception) {

            }
        }

        @JvmStatic
        fun unsubscribe(any: Any) {
            try {
                // Unregistering an object that is not registered is skipped, and any exception is
                // swallowed.
                if (eventBus.isRegistered(any)) {
                    eventBus.unregister(any)
                }
            } catch (ignore: Exception) {

            }
        }

        @JvmStatic
        fun postEvent(any: Any) {
            eventBus.post(any)
        }

        @JvmStatic
        fun postStickyEvent(any: Any) {
            // Sticky events stay in EventBus and are delivered to later subscribers until
            // removeStickyEvent is called.
            eventBus.postSticky(any)
        }

        @JvmStatic
        fun removeStickyEvent(any: Any) {
            eventBus.removeStickyEvent(any)
        }

        @JvmStatic
        fun initializeNetworking() {
            // Start connecting with our networking
            val networkingInitialized = SelrofenCore.initializeNetworking("",
                                                                       BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant())

            // When networking does not initialize, the switchboard preferences and the analytics
            // proxy are left untouched.
            if (networkingInitialized) {
                appContext.switchboard.allowBackgroundConnection = PreferenceUtil.shouldAllowPersistentSwitchboard(appContext.context)
                appContext.switchboard.enableUserPresence = PreferenceUtil.isPresenceEnabled(appContext.context)

                (appContext.context as App).countlyAnalytics?.run {
                    setProxy(appContext.networkClient.proxy?.getSocksProxy())
                }
            }
        }
    }

    // Helpers for tracking the current NetworkStatus
    private lateinit var lastSeenNetworkStatus: NetworkStatus
}
