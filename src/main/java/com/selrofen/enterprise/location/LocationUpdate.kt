/*
 * Location event wrapping one Android Location value delivered as an update.
 */
package com.selrofen.enterprise.location

import android.location.Location

data class LocationUpdate(
    val location: Location
) : LocationEvent()
