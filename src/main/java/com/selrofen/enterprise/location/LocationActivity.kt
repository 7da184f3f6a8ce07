/*
 * Lets the user either send one location back to the caller or start live location sharing for a
 * group until a chosen expiry. onCreate reads the group id and live-share flag from the intent,
 * then the screen switches between two bottom layouts: location controls and a duration picker.
 * Location updates from the map fragment enable the share buttons once accuracy is good enough, or
 * after a 3-second delay. Live sharing goes through the fragment's locationManager: check whether
 * a share is already active, confirm in a dialog, optionally stop the existing share, then start a
 * new one with the selected expiry and finish. Config events received while the activity is
 * started can close it.
 */
package com.selrofen.enterprise.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.visible
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_location.*
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class LocationActivity : ValidSessionActivity(), LocationFragment.LocationCallback {

    private lateinit var locationFragment: LocationFragment
    /**
     * One-shot delay that enables the share buttons. It is never set back to null, so
     * onLocationUpdated schedules it at most once.
     */
    private var timeoutDisposable: Disposable? = null
    /**
     * Kept apart from activeUIBag and disposed only in onDestroy.
     */
    private var stopDisposable: Disposable? = null
    private lateinit var vGroupID: String
    private var enableLiveLocationShare: Boolean = true
    /**
     * Expiry in seconds; every duration button stores seconds. It stays 0 until a duration button
     * runs its listener.
     */
    private var selectedExpiration = 0L


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_location)

        locationFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as LocationFragment

        // A missing extra becomes empty, so the check below covers both the absent and the empty
        // case.
        vGroupID = intent.getStringExtra("vGroupID") ?: ""
        // Defaults to true when the caller leaves the extra out.
        enableLiveLocationShare = intent.getBooleanExtra(INTENT_EXTRA_LIVE_SHARE_ALLOWED, true)

        if (vGroupID.isEmpty()) {
            Timber.e("No vGroupID was given")
            finish()
            // Returning here skips toolbar and listener setup for an activity that is already
            // finishing.
            return
        }

        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(R.string.location_map_activity_title)
            setDisplayHomeAsUpEnabled(true)
        }

        // Before any fix arrives, the text shows the default value of 200.
        staticLocationText.text =
                getString(R.string.location_accuracy_message, DEFAULT_ACCURACY_VALUE)

        resetMapMarkerButton.setOnClickListener {
            locationFragment.resetMapMarker()
        }

        // Also installs the static-location confirm listener, so this must run before the user can
        // tap that button.
        showLocationControlsLayout()

        confirmShareLiveLocationButton.setOnClickListener {
            showLiveLocationLayout()
        }

        // Hack to make both layouts have the same height
        locationControlsLayout.viewTreeObserver.addOnGlobalLayoutListener {
            liveLocationLayout.layoutParams.also { params ->
                // Set only on a change: each set asks for another layout, which calls this again.
                if (params.height != locationControlsLayout.height) {
                    params.height = locationControlsLayout.height
                    liveLocationLayout.layoutParams = params
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // When the duration picker is showing, back returns to the location controls instead of
        // leaving the screen.
        if (liveLocationLayout.visible) {
            showLocationControlsLayout()
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        // Registers for bus events only while started, so handleSelrofenConfigEvent is not called
        // while the activity is stopped.
        App.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    override fun onDestroy() {
        // This disposable is not in activeUIBag, so it is disposed here.
        stopDisposable?.dispose()
        super.onDestroy()
    }


    // region LocationCallback methods

    override fun onMapReady() {
        Timber.d("LocationFragment map is ready")
    }

    override fun onLocationUpdated(location: Location) {
        staticLocationText?.visibility = View.VISIBLE
        // Accuracy is in meters. Example: 42.6 shows "43" and, being at or below 50, enables both
        // buttons. 120 shows "120" and leaves them as they were. Once enabled, later worse fixes
        // never disable them.
        if (location.hasAccuracy()) {
            staticLocationText.text =
                    getString(R.string.location_accuracy_message, location.accuracy.roundToInt())
            if (location.accuracy <= ACCEPTABLE_ACCURACY_VALUE) {
                confirmShareStaticLocationButton.isEnabled = true
                confirmShareLiveLocationButton.isEnabled = true
            }
        }

        // The wait runs on an io thread and the buttons are enabled on the main thread. The timer
        // is added to activeUIBag.
        if (!confirmShareStaticLocationButton.isEnabled) {
            if (timeoutDisposable != null) {
                return
            }

            // Enable sharing after 3 seconds even without an accurate enough fix
            timeoutDisposable = Single.just(true)
                    .delay(3, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .ignoreElement()
                    .subscribe {
                        confirmShareStaticLocationButton.isEnabled = true
                        confirmShareLiveLocationButton.isEnabled = true
                    }
                    ?.disposeBy(activeUIBag)
        }
    }

    override fun onLocationInaccessible() {
        // Closes without setting a result, so the caller gets the default cancelled result.
        finish()
    }
    // endregion


    // region Layouts manipulation methods

    private fun showLocationControlsLayout() {
        Timber.d("Showing location controls layout")

        locationControlsLayout.visibility = View.VISIBLE
        liveLocationLayout.visibility = View.GONE

        // Hides the live-share controls when the caller did not allow live sharing.
        liveLocationControlsLayout.visible = enableLiveLocationShare

        // The listener is set again on each call. The fragment's lastSeenLocation goes back to the
        // caller under RESULT_EXTRA_LOCATION.
        confirmShareStaticLocationButton.setOnClickListener {
            Timber.d("Confirming static location")

            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(RESULT_EXTRA_LOCATION, locationFragment.lastSeenLocation)
            })
            finish()
        }
    }

    private fun showLiveLocationLayout() {
        Timber.d("Showing live location layout")

        locationControlsLayout.visibility = View.GONE
        liveLocationLayout.visibility = View.VISIBLE

        liveLocation1HourButton.setOnClickListener {
            // Example: currentTime 1000 gives 1000 + 3600 = 4600.
            selectedExpiration = App.appContext.appClock.currentTime + TimeUnit.HOURS.toSeconds(1)
            setButtonActive(liveLocation1HourButton, true)
            setButtonActive(liveLocation8HoursButton, false)
            setButtonActive(liveLocationEndOfDayButton, false)
        }

        liveLocation8HoursButton.setOnClickListener {
            selectedExpiration = App.appContext.appClock.currentTime + TimeUnit.HOURS.toSeconds(8)
            setButtonActive(liveLocation1HourButton, false)
            setButtonActive(liveLocation8HoursButton, true)
            setButtonActive(liveLocationEndOfDayButton, false)
        }

        liveLocationEndOfDayButton.setOnClickListener {
            // Next local midnight. Example: at 15:20 on any day, the fields are zeroed to 00:00
            // today, then one day is added to give 00:00:00 tomorrow. The millis are then
            // converted to seconds to match the other buttons.
            selectedExpiration = GregorianCalendar().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)

                add(Calendar.DATE, 1)
            }.timeInMillis.let { safeLong -> TimeUnit.MILLISECONDS.toSeconds(safeLong) }
            setButtonActive(liveLocation1HourButton, false)
            setButtonActive(liveLocation8HoursButton, false)
            setButtonActive(liveLocationEndOfDayButton, true)
        }

        sendLiveLocationButton.setOnClickListener {
            confirmLiveLocation()
        }

        // By default set 1 hour
        liveLocation1HourButton.performClick()
    }

    /**
     * Active buttons use primary_2 text on colorAccent; inactive ones use primary_4 text on
     * primary_8.
     */
    private fun setButtonActive(button: Button, active: Boolean) {
        if (active) {
            button.setTextColor(ViewUtil.getAttributeColor(this, R.attr.primary_2))
            button.setBackgroundColor(ViewUtil.getAttributeColor(this, R.attr.colorAccent))
        } else {
            button.setTextColor(ViewUtil.getAttributeColor(this, R.attr.primary_4))
            button.setBackgroundColor(ViewUtil.getAttributeColor(this, R.attr.primary_8))
        }
    }

    private fun confirmLiveLocation() {
        Timber.d("Confirming live location")

        // The progress dialog opens on subscribe and closes on either success or error.
        // onErrorReturn treats a failed check as "not active", so the user is still offered the
        // confirmation dialog.
        locationFragment.locationManager
                .isLiveLocationActive(vGroupID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgressDialog() }
                .doOnEvent { _, _ -> dismissProgressDialog() }
                .onErrorReturn { false }
                .subscribe { isActive ->
                    if (isActive) {
                        showLiveLocationInProgressDialog()
                    } else {
                        showLiveLocationConfirmationDialog()
                    }
                }
                .disposeBy(activeUIBag)
    }

    private fun showLiveLocationConfirmationDialog() {
        // Both dialog buttons share this listener; only the positive one starts sharing.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startLiveLocation()
            }
        }

        showAlert(
            getString(R.string.live_location_confirm_header),
            getString(R.string.live_location_confirm_message),
            false,
            getString(R.string.dialog_button_continue),
            listener,
            getString(R.string.dialog_button_cancel),
            listener
        )
    }

    private fun showLiveLocationInProgressDialog() {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Stops the group's current share and then starts a new one with the newly
                // selected expiry. A failure is only logged, and no new share is started.
                stopDisposable = locationFragment.locationManager
                        .stopLiveLocation(vGroupID)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { showProgressDialog() }
                        .doOnEvent { dismissProgressDialog() }
                        .subscribe({
                            startLiveLocation()
                        }, { error ->
                            Timber.e(error, "Could not stop live location")
                        })
            }
        }

        showAlert(
            getString(R.string.live_location_confirm_header),
            getString(R.string.live_location_in_progress_message),
            false,
            getString(R.string.dialog_button_stop_sharing),
            listener,
            getString(R.string.dialog_button_cancel),
            listener
        )
    }

    @SuppressLint("CheckResult")
    private fun startLiveLocation() {
        // A false result or an error leaves the activity open; only success with true closes it.
        locationFragment.locationManager
            .startLiveLocation(vGroupID, selectedExpiration)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressDialog() }
            .doOnEvent { _, _ -> dismissProgressDialog() }
            .subscribe({ result ->
                if (result) {
                    finish()
                }
            }, { error ->
                Timber.e(error, "Could not start live location")
            })
            .disposeBy(activeUIBag)
    }

    // endregion

    @Subscribe
    internal fun handleSelrofenConfigEvent(event: SelrofenConfig.Event) {
        // Any config event triggers this check. If either location or location maps is off, the
        // user is told and the screen closes when they tap OK. runOnUiThread keeps the dialog on
        // the main thread whatever thread delivers the event.
        if (!SelrofenConfig.isLocationEnabled() || !SelrofenConfig.areLocationMapsEnabled()) {

            runOnUiThread {
                showAlertDialog(
                    getString(R.string.permissions_feature_disabled_title),
                    getString(R.string.permissions_feature_disabled_message),
                    true,
                    getString(R.string.dialog_button_ok),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                )
            }
        }
    }


    companion object {
        /**
         * Accuracy values in meters: the first is shown before any fix, the second is the upper
         * bound that enables sharing.
         */
        private const val DEFAULT_ACCURACY_VALUE = 200
        private const val ACCEPTABLE_ACCURACY_VALUE = 50

        /**
         * Keys shared with callers: the result extra holds the chosen Location, and the intent
         * extra turns live sharing on or off.
         */
        const val RESULT_EXTRA_LOCATION = "location"
        const val INTENT_EXTRA_LIVE_SHARE_ALLOWED = "liveShareAllowed"
    }
}
