/*
 * Hides the fragment's progress dialog when a location request ends, on success or error, ignoring
 * both the result and the throwable.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.location.LocationEvent
import io.reactivex.rxjava3.functions.BiConsumer

internal class DismissLocationProgressConsumer<T1, T2>(private val sendLocation: SendCurrentLocationRunnable) :
    BiConsumer<LocationEvent, Throwable> {
    override fun accept(result: LocationEvent?, e: Throwable?) {
        sendLocation.fragment.dismissProgressDialog()
    }
}
