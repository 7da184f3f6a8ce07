/*
 * Turns the fused location client into a Flowable of LocationEvent. After a permission check, each
 * subscription builds one high-accuracy LocationRequest and asks the settings client whether the
 * device settings can satisfy it. Only if that check succeeds is a LocationCallback registered; a
 * failed check emits LocationToggled(false), carrying the exception when it is resolvable, and
 * completes. While registered, location batches become LocationUpdate events, and availability
 * changes become LocationToggled events, with a fresh settings check when location turns
 * unavailable. The request, settings request and settings client are created once per subscription
 * and shared by both checks and the registration.
 */
package com.selrofen.enterprise.location

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import timber.log.Timber

class GoogleLocationProvider(private val context: Context) : LocationProvider {
    /**
     * Despite its name this is a FusedLocationProviderClient, created lazily on first use.
     */
    private val locationManager by lazy { FusedLocationProviderClient(context) }

    /**
     * LATEST backpressure keeps only the newest undelivered event when the subscriber lags.
     */
    @SuppressLint("MissingPermission")
    override fun getLocationUpdates(intervalTime: Long, intervalDistance: Float): Flowable<LocationEvent> =
            Flowable.create({ emitter ->
                Timber.d("Starting monitoring for location updates")
                // Without permission the stream emits one LocationPermissionNeeded and completes,
                // with nothing registered.
                if (!isPermissionEnabled(context)) {
                    Timber.e("User does not have location permission")
                    emitter.onNext(LocationPermissionNeeded(getMissingPermissions(context)))
                    emitter.onComplete()
                } else
                {
                    // Built once, so the settings checks and the actual registration describe the
                    // same request.
                    val locationRequest = getLocationRequest(intervalTime, intervalDistance)
                    val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build()
                    val settingsClient = LocationServices.getSettingsClient(context)
                    val callback = object : LocationCallback() {
                        override fun onLocationResult(result: LocationResult?) {
                            Timber.d("$this Received location update: $result")
                            // A null result is ignored and emits nothing.
                            result?.let {
                                if (it.lastLocation != null) {
                                    // Emit the most accurate of the delivered locations
                                    val location = it.locations.sortedBy { it.accuracy }.first()
                                    // Accuracy is a radius in metres, so the ascending sort puts
                                    // the tightest fix first; fixes of 30 m and 8 m emit the 8 m
                                    // one.
                                    emitter.onNext(LocationUpdate(location))
                                }
                            }
                        }

                        override fun onLocationAvailability(result: LocationAvailability?) {
                            Timber.d("$this Received location availability results: $result")
                            result?.let {
                                // Here isLocationAvailable is true, so this always emits
                                // LocationToggled(true).
                                if (it.isLocationAvailable) {
                                    emitter.onNext(LocationToggled(it.isLocationAvailable))
                                } else {
                                    // Unavailability does not emit directly: only a failing
                                    // recheck yields LocationToggled(false), a passing one emits
                                    // nothing, and the stream stays open either way.
                                    Timber.d("Checking for location settings")
                                    settingsClient.checkLocationSettings(settingsRequest).apply {
                                        addOnCompleteListener {
                                            Timber.d("Received Location settings response")
                                            try {
                                                // Returns only after we know if any settings need to be changed
                                                it.getResult(ApiException::class.java)
                                            } catch (exception: ApiException) {
                                                Timber.d("Unable to satisfy location request")
                                                when (exception) {
                                                    is ResolvableApiException -> {
                                                        // The resolvable exception travels inside the event;
                                                        // any other ApiException gives a plain
                                                        // LocationToggled(false).
                                                        emitter.onNext(LocationToggled(false, exception))
                                                    }
                                                    else -> {
                                                        emitter.onNext(LocationToggled(false))
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Set before the asynchronous settings check, so disposing at any point
                    // removes the callback.
                    emitter.setCancellable {
                        Timber.d("Removing location callback")
                        locationManager.removeLocationUpdates(callback)
                    }

                    Timber.d("Checking for location settings")
                    // To check whether hardware settings are adequate to satisfy the location request
                    val settingsTask = settingsClient.checkLocationSettings(settingsRequest)
                    settingsTask.addOnCompleteListener {
                        Timber.d("Received Location settings response")
                        try {
                            // Returns only after we know if any settings need to be changed
                            it.getResult(ApiException::class.java)

                            // If we get here we can start monitoring location
                            Timber.d("Requesting location updates")
                            // Task completion listeners added without an executor run on the main
                            // thread, so Looper.myLooper() here is the main looper and callbacks
                            // arrive there.
                            locationManager.requestLocationUpdates(locationRequest, callback, Looper.myLooper())
                        } catch (exception: ApiException) {
                            Timber.d("Unable to satisfy location request")
                            when (exception) {
                                is ResolvableApiException -> {
                                    emitter.onNext(LocationToggled(false, exception))
                                }
                                else -> {
                                    emitter.onNext(LocationToggled(false))
                                }
                            }
                            // A failed initial check ends the stream right after the toggle event,
                            // and no updates are ever requested.
                            emitter.onComplete()
                        }
                    }
                }
            }, BackpressureStrategy.LATEST)

    /**
     * interval is in milliseconds and smallestDisplacement in metres; for example (10_000, 50f)
     * asks for roughly 10-second updates, with none delivered until the device has moved at least
     * 50 m.
     */
    private fun getLocationRequest(intervalTime: Long, intervalDistance: Float) =
        LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = intervalTime
            smallestDisplacement = intervalDistance
        }
}
