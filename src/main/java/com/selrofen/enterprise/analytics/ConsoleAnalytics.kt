/*
 * Writes analytics calls to the Timber log rather than a remote service, and times paired start
 * and stop calls with the app clock, keeping start times in a per-event map.
 */
package com.selrofen.enterprise.analytics

import android.app.Activity

import com.selrofen.analytics.Analytics
import com.selrofen.enterprise.App

import timber.log.Timber

class ConsoleAnalytics : Analytics {
    init {
        Timber.d("Initializing Console Analytics")
    }

    /**
     * Start times are keyed by event name; a second start for the same name overwrites the first,
     * and a stop removes the entry.
     */
    private val durationEvents = hashMapOf<String, Long>()

    override fun logEvent(event: String) {
        // Timber applies this tag only to the next log call, so it must come directly before the
        // message.
        Timber.tag(javaClass.simpleName)
        Timber.i(event)

    }

    override fun startTrackedEvent(event: String) {
        val timestamp = App.appContext.appClock.currentTime
        durationEvents[event] = timestamp
        Timber.i(event + ", startTime = " + timestamp)
    }

    override fun stopTrackedEvent(event: String) {
        val timestamp = App.appContext.appClock.currentTime
        val startTime = durationEvents[event]
        // A stop without a matching start logs nothing; for example, a start at 1000 and a stop at
        // 1750 log a duration of 750.0.
        if (startTime != null) {
            val durationTime = timestamp - startTime
            Timber.i(event + ", duration = " + durationTime.toDouble())
            durationEvents.remove(event)
        }
    }

    override fun onActivityStart(activity: Activity) {
        logEvent("Activity started: " + activity.javaClass.simpleName)
    }

    override fun onActivityStop(activity: Activity) {
        logEvent("Activity stopped: " + activity.javaClass.simpleName)
    }

    override fun manualRating(widgetID: String, rating: Int) {
        logEvent("Manual rating: $rating (widget: $widgetID)")
    }

    override fun isEnabled(): Boolean {
        return true
    }
}
