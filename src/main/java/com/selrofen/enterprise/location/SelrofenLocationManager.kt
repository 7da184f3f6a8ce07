/*
 * Tracks the device location and runs "live location" sharing, where an outgoing location message
 * is edited with fresh coordinates until its share expiration passes. startLiveLocation gets one
 * fix, sends the location message and waits for its upload event. It then starts a continuous
 * update stream and sets an alarm for the expiration. Each fix from that stream re-reads the
 * active shares from the repository, stops expired ones by editing their expiration to -1, and
 * edits the rest with the new coordinates. The stream is disposed when no active shares remain,
 * the user is logged out, or config disables location, and lifecycle changes restart it with a
 * different interval profile.
 */
package com.selrofen.enterprise.location

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Build
import androidx.annotation.VisibleForTesting
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.App
import com.selrofen.enterprise.util.LifecycleMonitor
import com.selrofen.proto.MessageProto
import com.selrofen.registration.LoginManager
import com.selrofen.registration.LoginResult
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alarmManager
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * One instance holds the provider and a single live-update subscription, so every convo sharing
 * live location is served by the same stream of fixes.
 */
class SelrofenLocationManager(
    private val context: Context,
    @VisibleForTesting
    internal val appClock: SelrofenAppClock,
    private val lifecycleMonitor: LifecycleMonitor,
    private val sessionManager: SessionManager,
    private val loginManager: LoginManager,
    private val messageRepository: MessageRepository,
    private val convoRepository: ConvoRepository
) : LocationManager {

    /**
     * Chosen once in init: the Google provider when Play services report SUCCESS, otherwise the
     * platform provider; it is not re-evaluated later.
     */
    private val provider: LocationProvider

    /**
     * Handle of the continuous stream. Both null (before the first start) and a disposed handle
     * (after a stop) count as inactive.
     */
    private var liveLocationSubscriber: Disposable? = null

    init {
        Timber.d("Initializing Selrofen Location Manager")
        val googleApi = GoogleApiAvailability.getInstance()
        provider = if (googleApi.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            GoogleLocationProvider(context)
        } else {
            AndroidLocationProvider(context)
        }

        // The lifecycle and login streams are subscribed for the object's whole lifetime, so
        // background switches and successful logins can adjust live sharing.
        lifecycleMonitor
            .getUpdates()
            .subscribe {
                handleLifecycleChange(it)
            }

        loginManager
            .events()
            .subscribe {
                handleLoginEvent(it)
            }
    }

    override val isPermissionEnabled: Boolean get() {
        return provider.isPermissionEnabled(context)
    }

    /**
     * Each access makes a fresh on-demand request, and the Single ends with the first event that
     * passes the filter. It errors if the stream ends before any event passes.
     */
    override val location: Single<LocationEvent> get() {
        return provider.getLocationUpdates(LocationProvider.INTERVAL_ONDEMAND, LocationProvider.DISTANCE_ONDEMAND)
            .doOnSubscribe {
                Timber.d("Fetching single location update")
            }
            .filter {
                // Keeps LocationUpdate, LocationPermissionNeeded and LocationToggled(false); only
                // a toggle that reports location enabled is skipped.
                it !is LocationToggled || !it.enabled
            }
            .take(1)
            .singleOrError()
    }

    /**
     * Unlike location, this returns the raw on-demand stream, toggle events included, without
     * limiting it to one item.
     */
    override fun monitorLocation(): Flowable<LocationEvent> {
        return provider.getLocationUpdates(LocationProvider.INTERVAL_ONDEMAND, LocationProvider.DISTANCE_ONDEMAND)
    }

    /**
     * True when getLiveLocationMessage finds a share whose shareExpiration is above zero; that
     * expiration is not compared with the clock here.
     */
    override fun isLiveLocationActive(vGroupID: String): Single<Boolean> {
        return getLiveLocationMessage(vGroupID, true)
            .doOnSubscribe {
                Timber.d("Checking if live location is active for $vGroupID")
            }
            .map { true }
            .defaultIfEmpty(false)
    }

    /**
     * Every path ends in onSuccess. It gives false when location is off, permission is missing,
     * the fix fails or the upload reports failure. It gives true only after the start message is
     * uploaded, at which point updates start and the stop alarm is set.
     */
    override fun startLiveLocation(vGroupID: String, selectedExpiration: Long): Single<Boolean> {
        return Single.create<Boolean> { sub ->
            Timber.d("Starting live location monitoring")
            location
                .subscribe({ event ->
                    Timber.d("Received start location event for live monitoring: $event")
                    // Toggled and permission-needed events end the Single with false before any
                    // message is sent.
                    when (event) {
                        is LocationToggled -> sub.onSuccess(false)
                        is LocationPermissionNeeded -> sub.onSuccess(false)
                        is LocationUpdate -> {
                            // The observer registers for upload events before it runs the send
                            // lambda, so the event for this upload cannot arrive before anyone is
                            // listening.
                            UploadMessageServiceEventObserver()
                                .execute({
                                    sendLiveLocationStartMessage(
                                        vGroupID,
                                        event.location.latitude,
                                        event.location.longitude,
                                        selectedExpiration
                                    )
                                }, { evt ->
                                    // Wait for a failure or the finished upload of this convo's location message
                                    evt.vGroupID == vGroupID && (
                                            evt.success.not() || (
                                            evt.state == UploadState.UPLOAD
                                                    && evt.outbox?.vGroupId == vGroupID
                                                    && evt.outbox?.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE
                                            )
                                            )
                                })
                                .subscribe { uploadEvent ->
                                    if (uploadEvent.success) {
                                        Timber.d("Sent live location start message in $vGroupID")
                                        // The stream starts only after a successful upload; if it
                                        // is already running, startLiveLocationUpdates returns
                                        // without opening a second one.
                                        startLiveLocationUpdates()
                                        // The alarm fires at selectedExpiration, which
                                        // scheduleStopMessage reads as seconds.
                                        scheduleStopMessage(vGroupID, selectedExpiration)
                                        sub.onSuccess(true)
                                    } else {
                                        Timber.d("Unable to send live location start message in $vGroupID")
                                        sub.onSuccess(false)
                                    }
                                }
                        }
                    }
                }, {
                    Timber.d(it)
                    sub.onSuccess(false)
                })
        }
    }

    /**
     * Never signals an error. It either waits until the stop edit reaches the SAVE state (or a
     * failure event arrives), or completes at once when hasStopTarget finds nothing to stop.
     */
    override fun stopLiveLocation(
        vGroupID: String,
        messageID: String?,
        existingLocation: MessageProto.MessageBody.Location?
    ): Completable {

        return Completable.create { sub ->
            Timber.d("Stopping live location for $vGroupID")

            // The two-argument subscriber receives either a fix or an error, so a failed location
            // lookup still leads to a stop message.
            location
                .subscribe { event, error ->
                    if (!hasStopTarget(vGroupID, messageID, existingLocation)) {
                        Timber.d("No live location share to stop in $vGroupID")
                        sub.onComplete()
                        return@subscribe
                    }
                    UploadMessageServiceEventObserver()
                        .execute({
                            // With a fix, the stop edit also moves the share to the current
                            // position.
                            if (event != null && event is LocationUpdate) {
                                Timber.d("Sending live location stop message with updated location")
                                sendLiveLocationStopMessage(
                                    vGroupID, messageID, existingLocation,
                                    event.location.latitude, event.location.longitude
                                )
                            } else {
                                Timber.d("Sending live location stop message. Unable to get current location: ${error?.message}")
                                // Coordinates 0.0, 0.0 make sendLiveLocationStopMessage keep the
                                // stored position and change only the expiration.
                                sendLiveLocationStopMessage(
                                    vGroupID, messageID, existingLocation, 0.0, 0.0
                                )
                            }

                        }, { evt ->
                            // Wait for a failure or the saved location message of this convo
                            evt.vGroupID == vGroupID && (
                                    evt.success.not()
                                            || (
                                            evt.state == UploadState.SAVE
                                                    && evt.outbox?.vGroupId == vGroupID
                                                    && evt.outbox?.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE
                                            )
                                    )
                        })
                        .subscribe { uploadEvent ->
                            Timber.d("Finished stopping live location with event: $uploadEvent")
                            // After this stop, the remaining shares are rechecked: any whose
                            // expiration is at or before the clock also get a stop edit, and the
                            // stream is disposed when nothing is left. Example: share A expires at
                            // 100 and the clock reads 120, so A is stopped and dropped; share B
                            // expires at 500 and stays, so updates keep running.
                            val disabledMessages = activeLiveLocationMessages
                                .toList()
                                .blockingGet()
                                .filter {
                                    // activeLiveLocationMessages only emits messages that carry a
                                    // location, so the non-null assertion holds.
                                    val location = it.location!!
                                    if (appClock.getCurrentTime() >= location.shareExpiration) {
                                        Timber.d("Stopping expired live location in ${it.vGroupId}")
                                        sendLiveLocationStopMessage(
                                            it.vGroupId,
                                            it.srvMsgID,
                                            location,
                                            0.0, 0.0
                                        )
                                        return@filter false
                                    }
                                    return@filter true
                                }

                            if (disabledMessages.isEmpty()) {
                                stopLiveLocationUpdates()
                            }

                            sub.onComplete()
                        }

                }
        }
    }

    /**
     * Returns false when the convo is unknown and true when the caller supplied both message id
     * and location. Otherwise it returns true only if an in-progress share with a location exists.
     * A failed lookup is swallowed and counts as no target.
     */
    private fun hasStopTarget(
        vGroupID: String,
        messageID: String?,
        existingLocation: MessageProto.MessageBody.Location?
    ): Boolean {
        if (convoRepository.get(vGroupID) == null) return false
        if (messageID != null && existingLocation != null) return true
        val existing = try {
            getLiveLocationMessage(vGroupID, true).blockingGet()
        } catch (e: Exception) {
            null
        }
        return existing?.location != null
    }

    override fun startLiveLocationUpdates() {
        // An undisposed subscription means updates already run, so a second call does nothing and
        // never opens a second stream.
        if (liveLocationSubscriber != null) {
            if (liveLocationSubscriber?.isDisposed == false) {
                return
            }
        }

        Timber.d("Starting live location updates")
        // The interval profile is fixed when the stream starts; handleLifecycleChange restarts the
        // stream to switch between background and foreground intervals.
        val isBackground = lifecycleMonitor.isBackground()
        val provider = if (isBackground) {
            provider.getLocationUpdates(LocationProvider.INTERVAL_BACKGROUND, LocationProvider.DISTANCE_BACKGROUND)
        } else {
            provider.getLocationUpdates(LocationProvider.INTERVAL_FOREGROUND, LocationProvider.DISTANCE_FOREGROUND)
        }

        // A provider error becomes LocationToggled(false), which the filter below discards, so the
        // stream ends without an error reaching this one-argument subscribe. onBackpressureLatest
        // keeps only the newest fix while an earlier one is still being handled.
        liveLocationSubscriber = provider.onErrorReturnItem(LocationToggled(false))
            .onBackpressureLatest()
            .subscribeOn(Schedulers.io())
            .filter {
                it is LocationUpdate
            }
            .map {
                (it as LocationUpdate).location
            }
            .subscribe(object : Consumer<Location> {
                override fun accept(location: Location) {
                    // A null session or a null completedServerLogin passes this check; only being
                    // logged out or an explicit false stops the stream.
                    if (sessionManager.isLoggedIn() && sessionManager.activeSession?.completedServerLogin != false) {
                        Timber.d("Received live location update: $location")
                        // Expired shares get a stop edit that carries this fix's coordinates and
                        // are filtered out; the rest get an update edit. Example: the clock reads
                        // 200. Share A expires at 150, so it is stopped at the current position.
                        // Share B expires at 900, so it is edited with the new latitude and
                        // longitude.
                        val disabledMessages = activeLiveLocationMessages
                            .toList()
                            .blockingGet()
                            .filter {
                                val loc = it.location!!
                                if (appClock.getCurrentTime() >= loc.shareExpiration) {
                                    Timber.d("Stopping expired live location in ${it.vGroupId}")
                                    sendLiveLocationStopMessage(
                                        it.vGroupId,
                                        it.srvMsgID,
                                        loc,
                                        location.latitude, location.longitude
                                    )
                                    return@filter false
                                }
                                return@filter true
                            }

                        // An empty list means every share has expired or none exist, so the stream
                        // disposes itself.
                        if (disabledMessages.isNotEmpty()) {
                            disabledMessages.forEach {
                                // Only SENT messages are edited, matching the rule in
                                // activeLiveLocationMessages.
                                if (it.sentState == SelrofenMessage.SentState.SENT) {
                                    Timber.d("Sending live location update in ${it.vGroupId}")
                                    sendLiveLocationUpdateMessage(it, location.latitude, location.longitude)
                                }
                            }
                        } else {
                            stopLiveLocationUpdates()
                        }
                    } else {
                        Timber.d("User isn't logged in yet, cancelling location updates")
                        stopLiveLocationUpdates()
                    }
                }
            })

        // App.subscribe here pairs with App.unsubscribe in stopLiveLocationUpdates, so the
        // @Subscribe handlers are tied to a running stream; any exception from registration is
        // ignored.
        try {
            App.subscribe(this)
        } catch (e: Exception) {
        }
    }

    /**
     * Disposing a null or already disposed handle has no effect, so repeated calls only repeat the
     * unregister attempt.
     */
    override fun stopLiveLocationUpdates() {
        Timber.d("Stopping live location updates")
        liveLocationSubscriber?.dispose()
        try {
            App.unsubscribe(this)
        } catch (e: Exception) {
        }
    }


    /**
     * Returns the first location message in the convo that this app sent itself, from the outbox,
     * not UNSENT, and carrying a share expiration. With inProgressOnly the expiration must be
     * above zero; otherwise only zero is rejected, so stopped shares also match. Example: an
     * expiration of -1, as written by sendLiveLocationStopMessage, is excluded for true and
     * returned for false.
     */
    override fun getLiveLocationMessage(vGroupID: String, inProgressOnly: Boolean): Maybe<SelrofenMessageInterface> {
        return messageRepository.getMessages(vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE)
            .doOnSubscribe {
                Timber.d("Fetching live location message for $vGroupID inProgressOnly: $inProgressOnly")
            }
            .filter { wmi ->
                if (wmi.isInbox) {
                    return@filter false
                }

                val isSelf = wmi.senderApp?.serverAppID == sessionManager.activeSession?.appID
                if (!isSelf) {
                    return@filter false
                }

                // Only UNSENT is rejected, so messages still being sent count here, unlike
                // activeLiveLocationMessages, which requires SENT.
                if (wmi.sentState == SelrofenMessage.SentState.UNSENT) {
                    return@filter false
                }

                val location = wmi.location
                if (location == null) {
                    return@filter false
                } else if (!location.hasShareExpiration()) {
                    return@filter false
                }

                if (inProgressOnly) {
                    if (location.shareExpiration <= 0) {
                        return@filter false
                    }
                } else {
                    if (location.shareExpiration == 0L) {
                        return@filter false
                    }
                }

                return@filter true
            }
            .firstElement()

    }

    /**
     * Uses the same ownership rules as getLiveLocationMessage, but across all convos (null group
     * id), SENT only and with expiration above zero. Checking expiry against the clock is left to
     * callers, which compare shareExpiration with appClock.
     */
    override val activeLiveLocationMessages: Flowable<SelrofenMessageInterface> get() {
        return messageRepository.getMessages(null, SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE)
            .filter { wmi ->
                if (wmi.isInbox) {
                    return@filter false
                }

                val isSelf = wmi.senderApp?.serverAppID == sessionManager.activeSession?.appID
                if (!isSelf) {
                    return@filter false
                }

                if (wmi.sentState != SelrofenMessage.SentState.SENT) {
                    return@filter false
                }

                val location = wmi.location
                if (location == null) {
                    return@filter false
                } else if (!location.hasShareExpiration()) {
                    return@filter false
                } else if (location.shareExpiration <= 0) {
                    return@filter false
                }
                return@filter true
            }
    }

    /**
     * Private counterpart to the per-convo check: it reports only whether the continuous stream is
     * running, regardless of any message.
     */
    private fun isLiveLocationActive(): Boolean {
        return liveLocationSubscriber != null && liveLocationSubscriber?.isDisposed == false
    }

    /**
     * Only a running stream is restarted, so it picks up the new isBackground profile; nothing
     * changes while logged out.
     */
    private fun handleLifecycleChange(isBackground: Boolean) {
        if (!sessionManager.isLoggedIn()) {
            return
        }

        Timber.d("App went to background: $isBackground")

        if (isLiveLocationActive()) {
            Timber.d("Adjusting live location monitoring")
            stopLiveLocationUpdates()
            startLiveLocationUpdates()
        }
    }

    /**
     * After a successful login, a stopped stream is restarted if active shares exist and location
     * is allowed. If config disables location, every active share is stopped instead. A running
     * stream with location enabled is left alone.
     */
    private fun handleLoginEvent(result: LoginResult) {
        if (!sessionManager.isLoggedIn()) {
            return
        }

        if (!result.success) {
            return
        }

        Timber.d("Received login result: $result")

        if (!isLiveLocationActive() && SelrofenConfig.isLocationEnabled()) {
            activeLiveLocationMessages
                .subscribeOn(Schedulers.io())
                .toList()
                .subscribe({ convos ->
                    if (!convos.isEmpty()) {
                        Timber.d("Restarting live location updates for ${convos.size} convos")
                        startLiveLocationUpdates()
                    }
                }, {
                    Timber.e(it)
                })
        } else if (!SelrofenConfig.isLocationEnabled()) {
            Timber.d("Stopping active live location messages because admin disabled location")
            activeLiveLocationMessages
                .subscribeOn(Schedulers.io())
                .flatMapCompletable {
                    stopLiveLocation(it.vGroupId, it.srvMsgID, it.location)
                }
                .subscribe({
                    Timber.d("Finished stopping active live location messages because admin disabled location")
                }, {
                    Timber.e(it)
                })
        }
    }

    /**
     * Builds upload params from the convo's id, members, ttl and burn-on-read setting, then sends
     * a new location message with the expiration. Nothing is sent if the convo is not found.
     */
    @VisibleForTesting
    internal fun sendLiveLocationStartMessage(
        vGroupID: String,
        latitude: Double,
        longitude: Double,
        expirationTime: Long
    ) {

        Timber.d("Sending live location start message in $vGroupID")
        val wci = convoRepository.get(vGroupID)
        if (wci != null) {
            val params = UploadMessageParams.Builder()
                .setvGroupID(wci.vGroupID)
                .setRecipients(wci.allUsers)
                .setTtl(wci.ttl)
                .setBor(wci.burnOnRead)
                .build()

            UploadMessageService.sendLocationMessage(context, params, latitude, longitude, expirationTime)
        }
    }

    /**
     * Edits the existing message by its server id, copying its stored location and replacing only
     * latitude and longitude, so the share expiration is kept.
     */
    private fun sendLiveLocationUpdateMessage(message: SelrofenMessageInterface, latitude: Double, longitude: Double) {
        Timber.d("Sending live location update message in ${message.vGroupId} for message ${message.srvMsgID}")
        val wci = convoRepository.get(message.vGroupId)
        if (wci != null) {
            val location = message.location
            if (location != null) {
                val loc = location.toBuilder()
                    .setLatitude(latitude)
                    .setLongitude(longitude)
                    .build()

                val params = UploadMessageParams.Builder()
                    .setvGroupID(wci.vGroupID)
                    .setRecipients(wci.allUsers)
                    .setTtl(wci.ttl)
                    .setBor(wci.burnOnRead)
                    .build()

                UploadMessageService.sendEditLocationMessage(context, params, message.srvMsgID, loc)
            }
        }
    }

    /**
     * Ends a share by editing its message with shareExpiration -1, which both
     * getLiveLocationMessage(inProgressOnly = true) and activeLiveLocationMessages reject.
     * Coordinates are replaced only when both are non-zero, so (0.0, 12.5) keeps the stored
     * position.
     */
    @VisibleForTesting
    internal fun sendLiveLocationStopMessage(
        vGroupID: String,
        messageID: String?,
        existingLocation: MessageProto.MessageBody.Location?,
        latitude: Double = 0.0, longitude: Double = 0.0
    ) {
        Timber.d("Sending live location stop message in $vGroupID with coordinates $latitude $longitude")
        val wci = convoRepository.get(vGroupID)
        if (wci != null) {
            val params = UploadMessageParams.Builder()
                .setvGroupID(wci.vGroupID)
                .setRecipients(wci.allUsers)
                .setTtl(wci.ttl)
                .setBor(wci.burnOnRead)
                .build()

            // With an explicit message and location, that message is edited. Otherwise the convo's
            // current in-progress share is looked up and edited, and the method returns early if
            // there is none.
            if (messageID != null && existingLocation != null) {
                Timber.d("Sending stop message for $messageID in $vGroupID")
                val updatedLocation = existingLocation.toBuilder()
                    .setShareExpiration(-1L)

                if (latitude != 0.0 && longitude != 0.0) {
                    updatedLocation.latitude = latitude
                    updatedLocation.longitude = longitude
                }

                UploadMessageService.sendEditLocationMessage(
                    context,
                    params,
                    messageID,
                    updatedLocation.build()
                )

            } else {
                Timber.d("Sending stop message for last live location in $vGroupID")
                // A lookup failure is treated the same as finding no share.
                val existing = try {
                    getLiveLocationMessage(vGroupID, true).blockingGet()
                } catch (e: Exception) {
                    null
                }
                if (existing == null) {
                    Timber.d("No active live location message in $vGroupID")
                    return
                }
                val location = existing.location ?: return
                val modified = location.toBuilder().setShareExpiration(-1L)

                if (latitude != 0.0 && longitude != 0.0) {
                    modified.latitude = latitude
                    modified.longitude = longitude
                }

                UploadMessageService.sendEditLocationMessage(
                    context,
                    params,
                    existing.srvMsgID,
                    modified.build()
                )
            }

            // Reached only after an edit was sent, so the early returns above leave any scheduled
            // alarm in place.
            cancelScheduledStopMessage(vGroupID)
        }
    }

    /**
     * Sets an RTC_WAKEUP alarm that broadcasts the StopLiveLocationReceiver intent for this convo.
     * expirationTime is taken as seconds since the epoch and converted to milliseconds, so 1000
     * becomes 1000000.
     */
    @VisibleForTesting
    internal fun scheduleStopMessage(vGroupID: String, expirationTime: Long) {
        Timber.d("Scheduling alarm to stop live location in $vGroupID")
        val intent = StopLiveLocationReceiver.getIntent(context, vGroupID)
        val pendingIntent: PendingIntent
        // The range M..Int.MAX_VALUE gives FLAG_IMMUTABLE on API level M or newer;
        // cancelScheduledStopMessage writes the same condition with >=.
        val flag =
            when (Build.VERSION.SDK_INT) {
                in Build.VERSION_CODES.M..Int.MAX_VALUE ->
                    PendingIntent.FLAG_IMMUTABLE
                else -> 0
            }

        pendingIntent = PendingIntent.getBroadcast(
            context,
            vGroupID.hashCode(),
            intent,
            flag
        )

        // From Android S the alarm uses setAndAllowWhileIdle, which can fire in Doze but is not
        // exact; older versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                TimeUnit.SECONDS.toMillis(expirationTime),
                pendingIntent
            )
        } else {
            context.alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                TimeUnit.SECONDS.toMillis(expirationTime),
                pendingIntent
            )
        }
    }

    /**
     * Called from sendLiveLocationStopMessage after each stop edit; any exception from
     * AlarmManager is logged and otherwise ignored.
     */
    private fun cancelScheduledStopMessage(vGroupID: String) {
        Timber.d("Cancelling scheduled live location alarm in $vGroupID")
        val intent = StopLiveLocationReceiver.getIntent(context, vGroupID)
        val pendingIntent: PendingIntent
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE
        } else {
            0
        }

        // Must match the broadcast PendingIntent created in scheduleStopMessage
        pendingIntent = PendingIntent.getBroadcast(context, vGroupID.hashCode(), intent, flags)

        try {
            context.alarmManager.cancel(pendingIntent)
            Timber.d("Canceled scheduled live location alarm in $vGroupID")
        } catch (e: Exception) {
            Timber.d(e)
        }
    }

    /**
     * A successfully downloaded edit sent by this user triggers an expiry sweep: expired shares
     * get stop edits, and the stream is disposed when none remain.
     */
    @Subscribe
    internal fun handleDownloadMessageServiceEvent(event: MessageDownloadManager.Event) {
        if (event.success && event.message?.sender?.isSelf == true
            && event.message?.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT
        ) {
            Timber.d("Checking state of live location after receiving edit message")
            activeLiveLocationMessages
                .toList()
                .blockingGet()
                .filter {
                    val location = it.location!!
                    if (appClock.getCurrentTime() >= location.shareExpiration) {
                        Timber.d("Stopping expired live location in ${it.vGroupId}")
                        sendLiveLocationStopMessage(
                            it.vGroupId,
                            it.srvMsgID,
                            location,
                            0.0, 0.0
                        )
                        return@filter false
                    }
                    return@filter true
                }.also {
                    if (it.isEmpty()) {
                        stopLiveLocationUpdates()
                    }
                }
        }
    }

    /**
     * Every config event re-reads SelrofenConfig. When location is disabled, every active share is
     * stopped; when it is enabled, nothing is started here.
     */
    @Subscribe
    internal fun handleSelrofenConfigEvent(event: SelrofenConfig.Event) {
        Timber.d("Received config event")
        if (!SelrofenConfig.isLocationEnabled()) {
            Timber.d("Stopping active live location messages because admin disabled location")
            activeLiveLocationMessages
                .subscribeOn(Schedulers.io())
                .flatMapCompletable {
                    stopLiveLocation(it.vGroupId, it.srvMsgID, it.location)
                }
                .subscribe({
                    Timber.d("Finished stopping active live location messages because admin disabled location")
                }, {
                    Timber.e(it)
                })
        }
    }

    /**
     * Turns event-bus delivery of upload events into an Observable that emits one matching event
     * and then completes. Its state belongs to one instance, so startLiveLocation and
     * stopLiveLocation each create a new observer.
     */
    internal class UploadMessageServiceEventObserver {
        /**
         * Both fields are assigned in subscribe just before the observer registers for events.
         */
        private lateinit var observableEmitter: ObservableEmitter<UploadMessageService.Event>
        private lateinit var filter: ((UploadMessageService.Event) -> Boolean)

        fun execute(
            onSubscribe: () -> Unit,
            filter: (UploadMessageService.Event) -> Boolean = { true }
        ): Observable<UploadMessageService.Event> {

            // Nothing runs until the result is subscribed; subscribeOn(Schedulers.io()) then runs
            // the registration and the onSubscribe send on an io thread.
            return Observable.create(object : ObservableOnSubscribe<UploadMessageService.Event> {
                override fun subscribe(emitter: ObservableEmitter<UploadMessageService.Event>) {
                    observableEmitter = emitter
                    this@UploadMessageServiceEventObserver.filter = filter
                    App.subscribe(this@UploadMessageServiceEventObserver)
                    onSubscribe()
                }
            }).subscribeOn(Schedulers.io())
        }

        // Emits the first upload event accepted by the filter, then stops listening
        @Subscribe
        internal fun handleEvent(result: UploadMessageService.Event) {
            // Unregistering before onNext keeps a second matching event away from an emitter that
            // has already completed. Events that fail the filter leave the registration in place.
            if (filter.invoke(result)) {
                App.unsubscribe(this)
                observableEmitter.onNext(result)
                observableEmitter.onComplete()
            }
        }
    }
}
