/*
 * Sends analytics to Countly through its shared singleton, but only while the network client has
 * no SOCKS proxy. Construction either skips Countly entirely when a proxy exists, or initializes
 * it and sets consent for two feature groups. Later calls to the SDK run inside try/catch, so SDK
 * errors are only logged. Duration events keep start times in a local map and report the elapsed
 * clock time when stopped, and every event carries the same segmentation map.
 */
package com.selrofen.enterprise.analytics

import android.app.Activity
import android.content.Context
import android.os.Build

import com.selrofen.analytics.Analytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.networking.NetworkClient

import java.net.Proxy

import ly.count.android.sdk.Countly

import timber.log.Timber

class CountlyAnalytics constructor(private val context: Context, private val networkClient: NetworkClient, endpoint: String,
                                   apiKey: String, userID: String) : Analytics {

    /**
     * Consent is granted for the allowed group and withheld for the disabled group at
     * construction.
     */
    companion object {
        private const val ALLOWED_FEATURES_GROUP = "allowedFeatures"
        private const val DISABLED_FEATURES_GROUP = "disabledFeatures"
        private val ALLOWED_FEATURES = arrayOf(
                "sessions",
                "events",
                "views",
                "crashes"
        )
        private val DISABLED_FEATURES = arrayOf(
                "attribution",
                "location",
                "push",
                "star-rating",
                "users"
        )
    }

    private val durationEvents = hashMapOf<String, Long>()

    /**
     * Set true only after an initialization with no proxy, and cleared by setProxy; isEnabled also
     * checks the proxy again on each call.
     */
    private var enabled: Boolean = false

    init {
        if (getProxy() != null) {
            Timber.w("Ignoring Countly Analytics because proxy is set")
        } else {
            Timber.i("Initializing Countly Analytics")
            getCountly().run {
                setLoggingEnabled(false)
                setHttpPostForced(true)
                this@CountlyAnalytics.setProxy(this@CountlyAnalytics.getProxy())
                init(context, endpoint, apiKey, userID)
                // Each feature group has its own try block, so a failure while creating the
                // allowed group still lets the disabled group be set.
                try {
                    createFeatureGroup(ALLOWED_FEATURES_GROUP, ALLOWED_FEATURES)
                    setConsentFeatureGroup(ALLOWED_FEATURES_GROUP, true)
                } catch (e: Exception) {
                    Timber.e(e)
                }
                try {
                    createFeatureGroup(DISABLED_FEATURES_GROUP, DISABLED_FEATURES)
                    setConsentFeatureGroup(DISABLED_FEATURES_GROUP, false)
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
            enabled = true
        }
    }

    private fun getCountly(): Countly {
        return Countly.sharedInstance()
    }

    private fun getProxy(): Proxy? {
        return networkClient.proxy?.getSocksProxy()
    }

    override fun isEnabled(): Boolean {
        // A proxy added after construction makes this false even if setProxy was never called.
        return enabled && getProxy() == null
    }

    override fun logEvent(event: String) {
        try {
            // Each event is recorded with a count of 1 and the shared segmentation map.
            getCountly().recordEvent(event, getSegmentation(), 1)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun startTrackedEvent(event: String) {
        val timestamp = App.appContext.appClock.currentTime
        durationEvents[event] = timestamp
    }

    override fun stopTrackedEvent(event: String) {
        val timestamp = App.appContext.appClock.currentTime
        val startTime = durationEvents[event]
        // Nothing is sent if no start was recorded; for example, a start at 1000 and a stop at
        // 1750 record count 1, sum 0.0 and duration 750.0.
        if (startTime != null) {
            val durationTime = timestamp - startTime
            getCountly().recordEvent(event, getSegmentation(), 1, 0.0, durationTime.toDouble())
            durationEvents.remove(event)
        }
    }

    override fun onActivityStart(activity: Activity) {
        try {
            getCountly().onStart(activity)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onActivityStop(activity: Activity) {
        try {
            getCountly().onStop()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Recorded without email or comment. Countly drops it unless star ratings have consent.
     */
    override fun manualRating(widgetID: String, rating: Int) {
        try {
            getCountly().ratings().recordManualRating(widgetID, rating, null, null, false)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * A null proxy does nothing, so once disabled, Countly stays halted for this instance even if
     * the proxy is later removed.
     */
    fun setProxy(proxy: Proxy?) {
        if (proxy != null) {
            try {
                Timber.i("Disabling Countly because proxy is enabled")
                enabled = false
                getCountly().halt()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    /**
     * Builds a new map on each call from the OS release, a fixed app version and a name chosen by
     * build variant, with alpha checked before beta.
     */
    private fun getSegmentation(): HashMap<String, String> {
        val params = hashMapOf<String, String>()
        params["os"] = "Android " + Build.VERSION.RELEASE
        params["app_version"] = "5.96.3"
        val applicationId = if (BuildUtils.isAlphaVariant()) {
            "SelrofenEntAlpha"
        } else if (BuildUtils.isBetaVariant()) {
            "SelrofenEntBeta"
        } else {
            "SelrofenEnt"
        }
        params["app_name"] = applicationId
        return params
    }
}
