package com.selrofen.analytics

import android.app.Activity

/**
 * Backend contract. SelrofenAnalytics forwards each call to an instance only while its isEnabled()
 * returns true.
 */
interface Analytics {
    fun isEnabled(): Boolean
    fun logEvent(event: String)
    fun startTrackedEvent(event: String)
    fun stopTrackedEvent(event: String)
    fun onActivityStart(activity: Activity)
    fun onActivityStop(activity: Activity)
    fun manualRating(widgetID: String, rating: Int)
}
