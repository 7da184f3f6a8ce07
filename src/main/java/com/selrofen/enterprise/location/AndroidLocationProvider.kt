/*
 * Turns the platform LocationManager into a Flowable of LocationEvent. Each subscription first
 * checks permission, then registers one LocationListener whose callbacks become LocationUpdate and
 * LocationToggled events. A cancellable removes that listener when the subscriber disposes.
 */
package com.selrofen.enterprise.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import timber.log.Timber

class AndroidLocationProvider(private val context: Context) : LocationProvider {
    /**
     * Lazy, so the system service is looked up on first use rather than when the provider is
     * constructed.
     */
    private val locationManager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    init {
        Timber.d("Initializing Android Location Provider")
    }

    /**
     * A fresh Criteria on each access with only high horizontal accuracy set, so the
     * LocationManager picks whichever provider best matches that.
     */
    private val criteria
        get() = Criteria().apply {
            horizontalAccuracy = Criteria.ACCURACY_HIGH
        }

    /**
     * True if either the GPS or the network provider is on; it only decides whether an initial
     * LocationToggled(false) is sent.
     */
    private val isLocationEnabled
        get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

    /**
     * With LATEST backpressure a slow subscriber sees only the newest pending event, so a toggle
     * can be dropped in favour of a later update.
     */
    @SuppressLint("MissingPermission")
    override fun getLocationUpdates(intervalTime: Long, intervalDistance: Float): Flowable<LocationEvent> =
            Flowable.create({ emitter ->
                Timber.d("Starting monitoring for location updates")
                // Without permission the stream emits exactly one LocationPermissionNeeded and
                // completes, and no listener or cancellable is set up.
                if (!isPermissionEnabled(context)) {
                    Timber.e("User does not have location permission")
                    emitter.onNext(LocationPermissionNeeded(getMissingPermissions(context)))
                    emitter.onComplete()
                } else {
                    if (!isLocationEnabled) {
                        // Location being off is reported with a LocationToggled(false), and the
                        // listener is still registered below.
                        Timber.e("User does not have location enabled. Continuing anyway.")
                        emitter.onNext(LocationToggled(false))
                    }
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            Timber.d("$this Location changed: ${location.latitude} ${location.longitude} ${location.accuracy}")
                            emitter.onNext(LocationUpdate(location))
                        }

                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                            Timber.d("$this Location provider status changed: $provider $status $extras")
                        }

                        // Fires per provider, so with GPS and network both tracked, events for
                        // different providers can interleave true and false.
                        override fun onProviderEnabled(provider: String) {
                            Timber.d("$this Location provider enabled: $provider")

                            emitter.onNext(LocationToggled(true))
                        }

                        override fun onProviderDisabled(provider: String) {
                            Timber.d("$this Location provider disabled: $provider")

                            emitter.onNext(LocationToggled(false))
                        }
                    }

                    // Set before registration so disposing the subscription always unregisters
                    // this exact listener instance.
                    emitter.setCancellable {
                        Timber.d("Removing location listener")
                        locationManager.removeUpdates(listener)
                    }

                    // intervalTime (milliseconds) and intervalDistance (metres) are minimum gaps
                    // between updates; callbacks run on the main looper whatever thread
                    // subscribed.
                    locationManager.requestLocationUpdates(
                            intervalTime,
                            intervalDistance,
                            criteria,
                            listener,
                            Looper.getMainLooper()
                    )
                }
            }, BackpressureStrategy.LATEST)
}
