/*
 * A location event that lists the permission names still missing.
 */
package com.selrofen.enterprise.location

data class LocationPermissionNeeded(val missingPermissions: List<String>) : LocationEvent()
