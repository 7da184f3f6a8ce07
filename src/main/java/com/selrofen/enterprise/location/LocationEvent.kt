package com.selrofen.enterprise.location

import android.location.Location
import com.google.android.gms.common.api.ResolvableApiException

/**
 * Sealed, so a when over events can be exhaustive.
 */
sealed class LocationEvent()

data class LocationUpdate(val location: Location) : LocationEvent()

data class LocationPermissionNeeded(val permissions: List<String> = emptyList()) : LocationEvent()

data class LocationToggled(val isEnabled: Boolean, val apiException: ResolvableApiException? = null) : LocationEvent()
