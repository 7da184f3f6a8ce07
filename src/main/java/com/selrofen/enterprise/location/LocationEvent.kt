package com.selrofen.enterprise.location

/**
 * Sealed, so a when over events can be exhaustive. The events are LocationUpdate,
 * LocationPermissionNeeded and LocationToggled, each in its own file.
 */
sealed class LocationEvent()
