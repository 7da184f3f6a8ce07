/*
 * Shows a Google map with a draggable marker kept on the device's location, and reports positions
 * to the hosting context when it implements LocationCallback. onViewCreated asks for the map
 * asynchronously, and onMapReady stores and configures it, then calls startMonitoring.
 * startMonitoring subscribes to locationManager.monitorLocation() and sends each event to the
 * update, toggle or permission handler. Permission results either restart monitoring or set
 * rejectedPermission, which blocks monitoring until the user opens app settings. Dragging the
 * marker stops monitoring, and dropping it reports the marker position. googleMap must be
 * initialized before startMonitoring or processLocationUpdate runs, so onResume checks for it.
 */
package com.selrofen.enterprise.location

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.helpers.PermissionManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

class LocationFragment : ValidSessionFragment(), OnMapReadyCallback, GoogleMap.OnMarkerDragListener {

    /**
     * Taken from the attached context in onAttach; onLocationUpdated receives both monitored fixes
     * and dropped marker positions, and onLocationInaccessible follows errors or a cancelled
     * permission dialog.
     */
    interface LocationCallback {
        fun onLocationUpdated(location: Location)
        fun onLocationInaccessible()
        fun onMapReady()
    }

    // ------------------------------------------------------------------------
    // Companion
    // ------------------------------------------------------------------------
    companion object {
        /**
         * Set as the map's minimum zoom preference in onMapReady, so the user cannot zoom out past
         * this level.
         */
        private const val ZOOM_LEVEL_DEFAULT = 15.0f
        private const val ZOOM_LEVEL_LOCATION_SET = 18.0f
        /**
         * Used for the runtime permission request and also for launching the app details settings
         * screen; onActivityResult only logs either result.
         */
        private const val REQUEST_PERMISSION_LOCATION = 100
        /**
         * Used both for the settings resolution in processLocationToggled and for the location
         * source settings screen.
         */
        private const val REQUEST_ENABLE_LOCATION = 200
    }

    // ------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------
    val locationManager: LocationManager
        get() = App.appContext.locationManager

    /**
     * Assigned only in onMapReady; reading it earlier throws UninitializedPropertyAccessException,
     * which is why onResume checks isInitialized.
     */
    private lateinit var googleMap: GoogleMap
    /**
     * Kept so startMonitoring can tell whether a subscription is still live and stopMonitoring can
     * dispose it; the subscription is also added to activeUIBag.
     */
    private var locationDisposable: Disposable? = null
    /**
     * Stays null when the context does not implement LocationCallback, and every callback call is
     * then skipped.
     */
    private var callback: LocationCallback? = null
    /**
     * Once true, startMonitoring does nothing. Opening app settings from the permission dialog sets
     * it back to false.
     */
    private var rejectedPermission = false
    /**
     * Set only by processLocationUpdate, so a dragged marker position never changes it.
     */
    var lastSeenLocation: Location? = null
        private set

    // ------------------------------------------------------------------------
    // Fragment Lifecycle
    // ------------------------------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup map
        val map = childFragmentManager.findFragmentById(R.id.googleMapFragment) as SupportMapFragment
        // The cast throws if googleMapFragment is not a SupportMapFragment; setup continues in
        // onMapReady.
        map.getMapAsync(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LocationCallback) {
            this.callback = context
        }
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the map may not be ready yet, and onMapReady starts monitoring
        // instead. On later resumes startMonitoring returns early if the subscription is still
        // live, or restarts it after a drag disposed it.
        if (::googleMap.isInitialized) {
            startMonitoring()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Timber.d("Received permission result with requestCode $requestCode and grantResults ${grantResults.joinToString()}")
        // An empty grantResults (a cancelled request) counts as not granted.
        val allPermissionsGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            if (allPermissionsGranted) {
                Timber.d("Monitoring location after granting permission")
                val handler = Handler(Looper.getMainLooper())
                // Monitoring is restarted 200 ms later on the main looper rather than inline.
                handler.postDelayed({ startMonitoring() }, 200)
            } else {
                // Set before the dialog is shown, so its Cancel button calls
                // onLocationInaccessible and startMonitoring stays blocked until Settings is
                // chosen.
                rejectedPermission = true
                showMissingPermissionDialog()
            }
        }
    }

    /**
     * Returning from either settings screen is not handled here; monitoring resumes through
     * onResume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("Received activity result with requestCode $requestCode and resultCode $resultCode")
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // setup google map
        Timber.d("Initializing google map")
        this.googleMap = googleMap
        // Removes any markers left on the map before the new setup.
        googleMap.clear()

        // set map gestures
        googleMap.uiSettings.run {
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
            isScrollGesturesEnabledDuringRotateOrZoom = true
        }

        // change marker location when user drags the marker
        googleMap.setOnMarkerDragListener(this)

        // minimum zoom level
        googleMap.setMinZoomPreference(ZOOM_LEVEL_DEFAULT)

        // callback and monitor location
        callback?.onMapReady()
        // The callback hears onMapReady before the first location event can arrive.
        startMonitoring()
    }

    // ------------------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------------------
    fun resetMapMarker() {
        // A one-shot read: an event that is not a LocationUpdate is filtered out and nothing
        // happens. startMonitoring afterwards restarts monitoring that a marker drag stopped, and
        // does nothing if monitoring is still live.
        locationManager.location
                .filter { it is LocationUpdate }
                .map { (it as LocationUpdate).location }
                .subscribe({
                    Timber.d("Received location update for map marker reset")
                    processLocationUpdate(it)
                    startMonitoring()
                }, { Timber.e(it) })
                .disposeBy(activeUIBag)
    }

    // ------------------------------------------------------------------------
    // Private helpers
    // ------------------------------------------------------------------------
    private fun startMonitoring() {
        // A null disposable passes this check, so the first call always subscribes unless
        // permission was rejected.
        if (locationDisposable?.isDisposed == false) return
        if (rejectedPermission) return
        Timber.d("Starting location monitoring")
        locationDisposable = locationManager.monitorLocation()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe({ locationEvent ->
                    Timber.d("Received location event: $locationEvent")
                    // The when has no else branch, so any other LocationEvent subtype is logged
                    // and dropped; stream errors go to processLocationError.
                    when (locationEvent) {
                        is LocationUpdate -> processLocationUpdate(locationEvent.location)
                        is LocationToggled -> processLocationToggled(locationEvent)
                        is LocationPermissionNeeded -> processLocationPermissionsMissing(locationEvent)
                    }
                }, ::processLocationError)
                .disposeBy(activeUIBag)
    }

    private fun stopMonitoring() {
        Timber.d("Stopping location monitoring")
        // Disposing makes isDisposed true, which lets the next startMonitoring subscribe again.
        locationDisposable?.dispose()
    }

    private fun processLocationUpdate(location: Location) {
        Timber.d("Processing location update. Lat: ${location.latitude} Long: ${location.longitude} Accuracy: ${location.accuracy}")
        lastSeenLocation = location
        // Clearing first leaves exactly one draggable marker on the map after each update.
        googleMap.clear()
        val markerLatLng = LatLng(location.latitude, location.longitude)
        googleMap.addMarker(MarkerOptions().position(markerLatLng).draggable(true))
        // Each update moves the camera to the new fix at zoom 18, so any pan or zoom the user made
        // is reset.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerLatLng, ZOOM_LEVEL_LOCATION_SET))
        callback?.onLocationUpdated(location)
    }

    private fun processLocationToggled(event: LocationToggled) {
        val settingsRequest = event.settingsRequest
        if (settingsRequest != null) {
            val intentSender = settingsRequest.resolution.intentSender
            // The system resolution dialog is launched; its result arrives in onActivityResult,
            // which only logs it.
            startIntentSenderForResult(intentSender, REQUEST_ENABLE_LOCATION, null, 0, 0, 0, null)
        } else {
            val enabled = event.enabled
            // When location is on, any open alert is dismissed; when it is off, the location
            // disabled dialog is shown.
            if (enabled) {
                dismissAlertDialog()
            } else if (!enabled) {
                showLocationDisabledDialog()
            }
        }
    }

    private fun processLocationPermissionsMissing(event: LocationPermissionNeeded) {
        val missingPermissions = event.missingPermissions
        // If PermissionManager reports any missing permission as permanently declined, the
        // settings dialog is shown without setting rejectedPermission, so Cancel there does not
        // call onLocationInaccessible. Otherwise a runtime request is made, and its answer comes
        // back in onRequestPermissionsResult.
        if (missingPermissions.any { PermissionManager.isPermanentlyDeclined(activity, it) }) {
            showMissingPermissionDialog()
        } else {
            requestPermissions(missingPermissions.toTypedArray(), REQUEST_PERMISSION_LOCATION)
        }
    }

    private fun showMissingPermissionDialog() {
        // One listener serves both buttons; the positive button opens this app's details settings
        // screen through a package URI.
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context?.packageName}")
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // Clearing the flag lets the next startMonitoring call, for example from onResume,
                // subscribe again.
                rejectedPermission = false
                startActivityForResult(intent, REQUEST_PERMISSION_LOCATION)
            } else if (rejectedPermission) {
                callback?.onLocationInaccessible()
            }
            dialog.dismiss()
        }
        showAlert(getString(R.string.location_disabled_title), getString(R.string.location_permission_message), true,
                getString(R.string.dialog_button_settings), onClickListener,
                getString(R.string.dialog_button_cancel), onClickListener)
    }

    private fun showLocationDisabledDialog() {
        val onClickListener = DialogInterface.OnClickListener { dialog, which ->
            if (which == DialogInterface.BUTTON_POSITIVE) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivityForResult(intent, REQUEST_ENABLE_LOCATION)
            } else {
                // Cancelling goes through the shared error path, which shows an error and calls
                // onLocationInaccessible; the monitoring subscription is not disposed.
                processLocationError(IllegalStateException("User declined to turn on location"))
            }
            dialog.dismiss()
        }
        showAlert(getString(R.string.location_disabled_title), getString(R.string.location_disabled_message), true,
                getString(R.string.dialog_button_settings), onClickListener,
                getString(R.string.dialog_button_cancel), onClickListener)
    }

    /**
     * Shared by the monitoring stream's error handler and the Cancel button of the location
     * disabled dialog.
     */
    private fun processLocationError(error: Throwable) {
        Timber.d("Unable to get location: ${error.message}")
        val errorMessage = getString(R.string.error_unable_to_retrieve_location)
        showError(errorMessage)
        callback?.onLocationInaccessible()
    }

    // ------------------------------------------------------------------------
    // OnMarkerDragListener Methods
    // ------------------------------------------------------------------------
    override fun onMarkerDragStart(marker: Marker) {
        // Stops updates from moving the marker during a drag; monitoring stays stopped until
        // resetMapMarker or the next onResume.
        stopMonitoring()
    }

    override fun onMarkerDrag(marker: Marker) {
        // no-op
    }

    override fun onMarkerDragEnd(marker: Marker) {
        Timber.d("User dragged the marker to ${marker.position.latitude} ${marker.position.longitude.toString()}")
        // The reported location uses provider "passive" and a fixed accuracy of 10, and only the
        // callback receives it.
        val newLocation = Location("passive").apply {
            latitude = marker.position.latitude
            longitude = marker.position.longitude
            accuracy = 10f
        }
        callback?.onLocationUpdated(newLocation)
    }
}
