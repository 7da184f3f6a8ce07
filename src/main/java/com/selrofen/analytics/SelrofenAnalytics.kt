/*
 * Fans each analytics call out to every registered backend, checking each backend's isEnabled() at
 * the moment of the call, so a backend can be switched off without being removed. Backends receive
 * calls in registration order, and with none registered every call does nothing.
 */
package com.selrofen.analytics

import android.app.Activity

object SelrofenAnalytics {
    private val activeAnalytics = ArrayList<Analytics>()

    @JvmStatic
    fun use(vararg analytics: Analytics) {
        // Appends without checking for duplicates, so an instance registered twice receives every
        // call twice.
        activeAnalytics.addAll(analytics)
    }

    @JvmStatic
    fun isEnabled(): Boolean {
        // Stops at the first enabled backend and returns false when no backend is registered.
        return activeAnalytics.any { it.isEnabled() }
    }

    @JvmStatic
    fun logEvent(event: String) {
        activeAnalytics.forEach { analytics ->
            if (analytics.isEnabled()) analytics.logEvent(event)
        }
    }

    @JvmStatic
    fun startTrackedEvent(event: String) {
        activeAnalytics.forEach { analytics ->
            if (analytics.isEnabled()) analytics.startTrackedEvent(event)
        }
    }

    @JvmStatic
    fun stopTrackedEvent(event: String) {
        activeAnalytics.forEach { analytics ->
            if (analytics.isEnabled()) analytics.stopTrackedEvent(event)
        }
    }

    @JvmStatic
    fun onActivityStart(activity: Activity) {
        activeAnalytics.forEach { analytics ->
            if (analytics.isEnabled()) analytics.onActivityStart(activity)
        }
    }

    @JvmStatic
    fun onActivityStop(activity: Activity) {
        activeAnalytics.forEach { analytics ->
            if (analytics.isEnabled()) analytics.onActivityStop(activity)
        }
    }

    /**
     * A rating the user gave by hand (1 to 5 stars), e.g. after a call.
     */
    @JvmStatic
    fun manualRating(widgetID: String, rating: Int) {
        activeAnalytics.forEach { analytics ->
            if (analytics.isEnabled()) analytics.manualRating(widgetID, rating)
        }
    }
}
