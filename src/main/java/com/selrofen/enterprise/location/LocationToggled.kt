/*
 * Location event reporting on/off state plus an optional resolvable settings exception.
 */
package com.selrofen.enterprise.location

import com.google.android.gms.common.api.ResolvableApiException

data class LocationToggled(
    val enabled: Boolean,
    val settingsRequest: ResolvableApiException? = null
) : LocationEvent()
