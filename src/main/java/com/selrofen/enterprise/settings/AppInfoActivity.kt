/*
 * Shows a read-only diagnostics screen with four text sections: the active session's identifiers,
 * the stored registration preferences, the exported network config and the locally stored
 * preference entries. onStart subscribes the activity to the App event bus and fills every
 * section. While subscribed, a SelrofenConfig.Event redraws only the server and network sections,
 * on the UI thread. onStop unsubscribes, so events reach the screen only between onStart and
 * onStop. On a production build, onCreate reports a warning and finishes the activity.
 */
package com.selrofen.enterprise.settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.InvalidSessionActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.session.SessionManager

import kotlin.text.appendln

import org.greenrobot.eventbus.Subscribe

/**
 * This is a class that shows a collection of important data to give a snapshot of the device and
 * its relevance to the Selrofen app over the network
 */
class AppInfoActivity : InvalidSessionActivity() {

    /**
     * Resolved on first access rather than at construction. The first read happens in
     * refreshSessionInfo during onStart.
     */
    private val sessionManager: SessionManager by lazy { App.appContext.sessionManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.apply {
            title = getString(R.string.pref_title_view_app_info)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Calling finish() inside onCreate sends the activity straight to onDestroy. On production
        // builds, onStart and its refresh therefore never run.
        if (BuildUtils.isProductionVariant) {
            SelrofenBugReporter.report(Exception("User launched info screen in prod"), Severity.WARNING)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // android.R.id.home is the Up arrow enabled in onCreate. Here it only closes this screen;
        // it does not navigate to a parent activity.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop. Subscribing before the first refresh means a
        // config change that arrives during it still triggers a redraw.
        App.subscribe(this)
        refreshAllInfo()
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    /**
     * With no thread mode, EventBus delivers on the posting thread, which may be a background
     * thread. The handler therefore moves to the UI thread before touching views. The session and
     * preference sections are left as they were.
     */
    @Subscribe
    internal fun onAppConfigEvent(event: SelrofenConfig.Event) {
        runOnUiThread {
            refreshServerInfo()
            refreshNetworkInfo()
        }
    }

    /**
     * Refreshes every info section on the screen.
     */
    private fun refreshAllInfo() {
        refreshSessionInfo()
        refreshServerInfo()
        refreshNetworkInfo()
        refreshPreferencesInfo()
    }

    /**
     * Session info is about the user and permission state to Selrofen.
     */
    private fun refreshSessionInfo() {
        // activeSession is dereferenced with !! only after isLoggedIn returns true. This relies on
        // a logged-in manager always holding a session.
        if (sessionManager.isLoggedIn()) {
            val textView = findViewById<TextView>(R.id.sessionInfoContent)
            // Builds seven newline-separated lines with no trailing newline. The Correlation ID
            // line shows the session's sessionID.
            val content = StringBuilder().run {
                with(sessionManager.activeSession!!) {
                    append("Username: ${this.username}")
                    appendln()
                    append("Username Hash: ${this.usernameHash}")
                    appendln()
                    append("App ID Hash: ${this.appID}")
                    appendln()
                    append("Device ID: ${this.deviceID}")
                    appendln()
                    append("Correlation ID: ${this.sessionID}")
                    appendln()
                    append("Network Name: ${this.settings.networkName}")
                    appendln()
                    append("Network Code: ${this.settings.networkID}")
                }
            }
            textView.text = content.toString()
        } else {
            val textView = findViewById<TextView>(R.id.sessionInfoContent)
            textView.text = "Not logged in"
        }
    }

    /**
     * Registration info is the stored server registration config.
     */
    private fun refreshServerInfo() {
        // show the device config if it is populated
        if (SelrofenCore.getDeviceConfig().exists()) {
            // Lists every entry of the "registration.prefs" file as "  key: value", each followed
            // by a newline. Entries come in whatever order the getAll map yields them. An empty
            // file leaves the section blank.
            val registrationPrefs = SharedPreferencesHelper.getSharedPreferences(this, "registration.prefs")
            val textView = findViewById<TextView>(R.id.serverConfigContent)
            val content = StringBuilder().apply {
                registrationPrefs.all.forEach {
                    append("  ${it.key}: ${it.value}")
                    appendln()
                }
            }
            textView.text = content.toString()
        } else {
            val textView = findViewById<TextView>(R.id.serverConfigContent)
            textView.text = "N/A"
        }
    }

    /**
     * Network config info is the exported network config.
     */
    private fun refreshNetworkInfo() {
        val textView = findViewById<TextView>(R.id.networkConfigContent)
        // Rebuilt from SelrofenConfig on each call, so every config event replaces the text shown
        // here.
        textView.text = SelrofenConfig.exportConfig(3)
    }

    /**
     * Preference info is user settings stored locally on the device.
     */
    private fun refreshPreferencesInfo() {
        val textView = findViewById<TextView>(R.id.preferenceConfigContent)
        val content = StringBuilder().apply {
            // Entries from the default preferences come first, then those from the "sso" file, in
            // one block with no separator. A key present in both files appears twice.
            listOf<SharedPreferences>(
                    SharedPreferencesHelper.getDefaultSharedPreferences(this@AppInfoActivity),
                    SharedPreferencesHelper.getSharedPreferences(this@AppInfoActivity, "sso"))
                    .forEach { pref ->
                        pref.all.forEach {
                            append("  ${it.key}: ${it.value}")
                            appendln()
                        }
                    }
        }
        textView.text = content.toString()
    }
}
