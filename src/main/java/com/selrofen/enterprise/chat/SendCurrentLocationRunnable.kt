/*
 * Fetches the location once on the io scheduler and handles the result on the main thread. An
 * update is sent through the conversation presenter, and missing permissions lead to a permission
 * request. A disabled location setting shows either the settings dialog or an error, depending on
 * showSettingsPrompt. The two consumers show a progress indicator on subscribe and dismiss it when
 * the stream emits or fails. The subscription is kept in the fragment's activeUIBag.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.App
import com.selrofen.enterprise.location.LocationEvent
import com.selrofen.enterprise.location.LocationPermissionNeeded
import com.selrofen.enterprise.location.LocationToggled
import com.selrofen.enterprise.location.LocationUpdate
import com.selrofen.enterprise.util.helpers.PermissionManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

// Requests the current location and sends it, or asks for the missing permissions / settings
internal class SendCurrentLocationRunnable(
    val fragment: ConversationFragment,
    private val showSettingsPrompt: Boolean
) : Runnable {

    override fun run() {
        Timber.d("Requesting current location")
        fragment.activeUIBag.add(
            App.appContext.locationManager.location
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(ShowLocationProgressConsumer<Disposable>(this))
                .doOnEvent(DismissLocationProgressConsumer<LocationEvent, Throwable>(this))
                .subscribe({ event ->
                    when (event) {
                        is LocationUpdate -> fragment.convoPresenter.sendLocation(event.location)
                        is LocationPermissionNeeded -> {
                            // When any missing permission is permanently declined, an explanation
                            // dialog is shown first, yet the request below is still made.
                            if (event.missingPermissions.any { PermissionManager.isPermanentlyDeclined(fragment.activity, it) }) {
                                fragment.displayLocationPermissionMissingDialog()
                            }
                            // 4000 is the request code for the location permission result
                            fragment.requestPermissions(event.missingPermissions.toTypedArray(), 4000)
                        }
                        is LocationToggled -> {
                            if (showSettingsPrompt) {
                                fragment.displayLocationDisabledDialog()
                            } else {
                                fragment.displayLocationError()
                            }
                        }
                    }
                }, {
                    // Stream errors are logged and end in the same location error shown when
                    // settings are off and no prompt is wanted.
                    Timber.e(it)
                    fragment.displayLocationError()
                })
        )
    }
}
