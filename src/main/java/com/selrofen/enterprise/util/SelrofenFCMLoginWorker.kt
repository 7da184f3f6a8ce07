/*
 * A WorkManager worker that logs the app in after an FCM push and keeps running until one of
 * several things happens: login fails, the switchboard is already connected after a login event, a
 * SYNC_END message arrives, or the connection status changes to anything but reconnecting. The
 * constructor subscribes to these events. doWork initializes the app if needed, starts login, and
 * then blocks on completionSubject until finish() pushes true. The companion's start() and
 * cancel() enqueue or cancel it as unique work, and static isStarting/isRunning flags refuse
 * duplicate starts. On Q and later it runs in the foreground as a data-sync service with a minimal
 * notification.
 */
package com.selrofen.enterprise.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.proto.SwitchboardProto
import com.selrofen.registration.LoginDetails
import com.selrofen.switchboard.ConnectionStatus
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.Callable
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class SelrofenFCMLoginWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Seeded with false in init. finish() pushes true, which releases the blocking wait in doWork.
     */
    private val completionSubject = BehaviorSubject.create<Boolean>()
    /**
     * Holds every subscription this worker makes. It is disposed on the first finish(), so later
     * events no longer reach the handlers.
     */
    private val disposables = CompositeDisposable()

    /**
     * Subscriptions are made at construction, so they are already live before doWork starts login.
     */
    init {
        // Emit an initial false value
        completionSubject.onNext(false)

        // Subscribe to events
        subscribeEvents()
    }

    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(NOTIFICATION_ID, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else
            ForegroundInfo(NOTIFICATION_ID, createNotification())
        // A direct executor runs the callable on the calling thread, so the returned future is
        // already complete.
        return MoreExecutors.newDirectExecutorService().submit(Callable { info })
    }

    override fun doWork(): Result {
        Timber.i("Performing login from FCM worker")

        // Moves the companion state from starting to running, so start() keeps refusing new
        // requests while this runs.
        isStarting = false
        isRunning = true

        val app = applicationContext as App

        // We need to make sure the app is initialized
        if (!app.isInitialized) {
            // Initialization runs on the IO scheduler, and login follows only after it succeeds. A
            // failure goes through finish(), so the wait below is released instead of blocking
            // forever.
            Single.just(app)
                .subscribeOn(Schedulers.io())
                .subscribe({ a ->
                    Timber.i("Initializing networking from FCM login worker")

                    a.initializeApplication()
                    login()
                }, { t ->
                    Timber.e(t)
                    SelrofenBugReporter.report(t)
                    finish()
                }).disposeBy(disposables)
        } else {
            login()
        }

        // Wait for completion before exiting
        completionSubject
            .filter { it }
            .take(1)
            .blockingFirst(false)

        // Reached once finish() emits true. The false default of blockingFirst is used only if the
        // subject completes without emitting true.
        Timber.i("Finished FCM login worker")

        // Return the finished result
        return Result.success().also {
            // The result is success even when login failed or initialization threw. Clearing
            // isRunning lets start() enqueue again.
            isRunning = false
        }
    }

    private fun subscribeEvents() {
        Timber.i("Subscribing to login events")

        // Listen for login events
        App.appContext.loginManager.events()
            .subscribe({ r ->
                Timber.i("FCM login worker finished. successful: ${r.success}")
                // A failed login stops the worker. A successful one stops it only if the
                // switchboard is already connected; otherwise the switchboard listeners decide.
                // finish() can run twice here, which only logs again and re-emits true.
                if (!r.success) {
                    Timber.i("Stopping worker because login failed")
                    finish()
                }

                if (App.appContext.switchboard.isConnected()) {
                    Timber.i("Finishing because Switchboard is already connected")
                    finish()
                }
            }, { t ->
                Timber.e(t)
                SelrofenBugReporter.report(t)
                finish()
            }).disposeBy(disposables)

        // Listen for switchboard events
        App.appContext.switchboard.rxDelegate.messageEvents()
            .subscribe { message ->
                if (message.message.contentCase == SwitchboardProto.SwitchboardMessage.ContentCase.SYNC_END) {
                    // Any SYNC_END message from the switchboard ends the worker.
                    Timber.i("Stopping worker because switchboard received a sync_end packet")
                    finish()
                }
            }.disposeBy(disposables)

        // The first emission is skipped so that only later status changes count. Any status except
        // RECONNECTING ends the worker.
        App.appContext.switchboard.rxDelegate.connectionEvents()
            .skip(1) // skip the first notification
            .subscribe { it ->
                if (it.connectionStatus != ConnectionStatus.RECONNECTING) {
                    Timber.i("Stopping worker because switchboard is ${it.connectionStatus.name}")
                    finish()
                }
            }.disposeBy(disposables)
    }

    /**
     * The login manager needs to know that this was initiated from FCM
     */
    private fun login() {
        Timber.i("Logging in from FCM login worker")

        // The login result is observed through loginManager.events() in subscribeEvents, not
        // through this subscription.
        App.appContext.loginManager.login(LoginDetails(fromGCM = true)).subscribe()
    }

    private fun finish() {
        Timber.i("Finishing FCM login worker")

        // Disposing first stops further events from reaching finish(). CompositeDisposable ignores
        // repeated dispose calls.
        disposables.dispose()

        completionSubject.onNext(true)
    }

    private fun createNotification(): Notification {
        val appName = applicationContext.getString(R.string.app_name)
        val title = applicationContext.getString(R.string.notification_title_foreground_login_service, appName)
        // Before Android N, the sub text also carries the app name.
        val description = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> String.format("%s %s", appName, BuildUtils.getBuildFlavorText())
            else -> BuildUtils.getBuildFlavorText()
        }

        // Posted on the channel that installNotificationChannel creates, at minimum priority, with
        // secret visibility and an indeterminate progress bar.
        return NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_NAME)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setContentTitle(title)
            .setSubText(description)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setAutoCancel(true)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = -9
        private const val NOTIFICATION_CHANNEL_NAME = "com.selrofen.enterprise.fcm.service"

        /**
         * Shared across worker instances. isStarting covers the gap between start() enqueuing and
         * doWork running, and isRunning covers doWork itself.
         */
        private var isStarting = false
        var isRunning = false
            private set

        /**
         * Creates the IMPORTANCE_MIN channel that createNotification posts to, hidden on the lock
         * screen and with lights, vibration and badge off.
         */
        fun installNotificationChannel(context: Context) {
            Timber.d("Installing FCM foreground service")

            val name = context.getString(R.string.notification_channel_fcm_service_title)
            val synchronizationChannel = NotificationChannel(NOTIFICATION_CHANNEL_NAME, name,
                NotificationManager.IMPORTANCE_MIN)
            synchronizationChannel.description = context.getString(R.string.notification_channel_fcm_service_desc)
            synchronizationChannel.lockscreenVisibility = NotificationCompat.VISIBILITY_SECRET
            synchronizationChannel.enableLights(false)
            synchronizationChannel.enableVibration(false)
            synchronizationChannel.setShowBadge(false)
            context.notificationManager.createNotificationChannel(synchronizationChannel)
        }

        @JvmStatic
        fun start() {
            // Returns early while a request is pending or running; otherwise the REPLACE policy
            // below would cancel that work.
            if (isStarting || isRunning) {
                Timber.w("FCMLoginWorker is already running")
                return
            }
            Timber.i("Starting FCMLoginWorker")

            isStarting = true

            // Runs expedited when quota allows, and otherwise as normal work.
            val request = OneTimeWorkRequestBuilder<SelrofenFCMLoginWorker>()
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()

            // The unique name is the class name, so REPLACE keeps at most one enqueued instance
            // under that name.
            WorkManager.getInstance(App.appContext.context)
                .beginUniqueWork(SelrofenFCMLoginWorker::class.java.simpleName, ExistingWorkPolicy.REPLACE, request)
                .enqueue()
        }

        @JvmStatic
        fun cancel() {
            Timber.i("Cancelling FCMLoginWorker")

            // Only isStarting is reset here; isRunning is left for doWork to clear.
            isStarting = false

            WorkManager.getInstance(App.appContext.context)
                .cancelUniqueWork(SelrofenFCMLoginWorker::class.java.simpleName)
        }
    }
}
