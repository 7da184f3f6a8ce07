package com.selrofen.enterprise.location

import android.Manifest
import android.content.Context
import android.os.Build
import com.selrofen.enterprise.util.ContextUtils
import io.reactivex.rxjava3.core.Flowable

interface LocationProvider {

    companion object {
        // Background location updates occur infrequently
        const val INTERVAL_BACKGROUND: Long = 60_000 // Check once per minute
        const val DISTANCE_BACKGROUND: Float = 50f // Minimum of 50 meters between updates.

        // Foreground location updates occur more regularly
        const val INTERVAL_FOREGROUND: Long = 30_000 // Check once per 30 seconds
        const val DISTANCE_FOREGROUND: Float = 25f // Minimum of 25 meters between updates.

        // Temporary foreground location updates are more responsive
        const val INTERVAL_ONDEMAND: Long = 1_000 // Check once per second
        const val DISTANCE_ONDEMAND: Float = 2f // Minimum of 2 meters between updates.
    }

    /**
     * Interval is in milliseconds and distance in meters, matching the constants above.
     */
    fun getLocationUpdates(intervalTime: Long, intervalDistance: Float): Flowable<LocationEvent>

    /**
     * Either coarse or fine location counts as enabled.
     */
    fun isPermissionEnabled(context: Context) =
        ContextUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || ContextUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

    fun getMissingPermissions(context: Context): List<String> {
        val permissions = mutableListOf<String>()
        // From Android 12 (S) both permissions are always requested together, even if already
        // granted; earlier versions request only the missing ones.
        if (!ContextUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        if (!ContextUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.ACCESS_FINE_LOCATION
        }
        return permissions
    }

}
