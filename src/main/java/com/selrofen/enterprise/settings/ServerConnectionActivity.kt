/*
 * Shows whether the active server answers a heartbeat request and lets the user re-initialize
 * networking and check again. onStart runs refreshUI, which reads the active server from the
 * device config, displays it and starts checkCurrentServerStatus. Later login events and CONNECTED
 * network events rerun that refresh, while any other network status marks the server unavailable
 * without a request. The check sends an HTTP GET on an IO thread and sets the status icon and text
 * on the main thread. Pressing back starts a login with empty details, and every finish sets the
 * reauthentication bypass flag.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.InvalidSessionActivity
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.setVisible
import com.selrofen.networking.NetworkStatus
import com.selrofen.networking.SelrofenRestEndpoint
import com.selrofen.registration.LoginDetails
import com.selrofen.util.logNetworkError

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.Request

import timber.log.Timber

class ServerConnectionActivity : InvalidSessionActivity() {

    /**
     * Assigned by refreshUI before each check reads it; as a lateinit property, reading it before
     * the first refreshUI would throw.
     */
    private lateinit var currentServerAddress: String

    /**
     * Holds the running heartbeat subscription, which is disposed only when the next check starts
     * and is not added to activeUIBag.
     */
    private var checkServerDisposable: Disposable? = null

    override val enableScreenshots: Boolean = true
    override val enableSwipeBack: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connection_status)
        lockOrientation()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.refreshServerButton)
                .setOnClickListener { onRefreshConnectionClicked() }
        // The raw server address is shown only on non-production variants, though refreshUI still
        // fills it in every time.
        findViewById<TextView>(R.id.currentServerText)
                .setVisible(!BuildUtils.isProductionVariant())
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Subscribed on the app-wide bag, so this login call keeps running after the activity is
        // gone.
        App.appContext.loginManager.login(LoginDetails())
                .subscribe()
                .disposeBy(App.appBag)
    }

    override fun onStart() {
        super.onStart()
        refreshUI()

        // Each login manager event reloads the active server and starts a fresh heartbeat check.
        App.appContext.loginManager.events()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    refreshUI()
                }
                .let { activeUIBag.add(it) }

        App.appContext.networkMonitor.rx
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Only CONNECTED triggers a new request; every other status goes straight to
                    // the error icon and text.
                    when (it) {
                        NetworkStatus.CONNECTED -> refreshUI()
                        else -> setCurrentServerStatus(false)
                    }
                }
                .let { activeUIBag.add(it) }
    }

    override fun onStop() {
        super.onStop()
        // Cancels pending heartbeat requests through the network client once the screen is no
        // longer visible.
        App.appContext.networkClient.cancelRequests(SelrofenRestEndpoint.CHECK_HEARTBEAT)
    }

    override fun finish() {
        super.finish()
        // Set after super.finish() on every path that closes this screen, including the up arrow,
        // which goes through onBackPressed.
        ValidSessionActivity.bypassReauthentication = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Routing up through onBackPressed means the up arrow also fires the login call.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Replaces the base progress dialog with inline state: an accent-colored refresh icon and
     * refreshing text, and a visible spinner. The message is made INVISIBLE rather than GONE, so
     * it keeps its layout space.
     */
    override fun showProgressDialog(message: String?) {
        findViewById<ImageView>(R.id.connectionImage).let {
            val color = ViewUtil.getAttributeResID(it.context, R.attr.colorAccent)
            it.setImageDrawable(ViewUtil.getDrawable(it.context,
                    R.drawable.ic_status_refresh, color))
        }
        findViewById<TextView>(R.id.connectionStatusText).let {
            it.text = getString(R.string.server_status_connection_refresh)
        }
        findViewById<TextView>(R.id.connectionStatusMessage).let {
            it.visibility = View.INVISIBLE
        }
        findViewById<ProgressBar>(R.id.currentServerProgress).visibility = View.VISIBLE
    }

    /**
     * Hides only the spinner and the message state; setCurrentServerStatus sets the icon and
     * status text afterwards.
     */
    override fun dismissProgressDialog() {
        findViewById<ProgressBar>(R.id.currentServerProgress).visibility = View.GONE
        findViewById<TextView>(R.id.connectionStatusMessage).let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Single.just(true) only triggers networking setup on an IO thread. Success and failure take
     * the same route, so even a failed setup ends in a fresh refresh and heartbeat check.
     */
    private fun onRefreshConnectionClicked() {
        Single.just(true)
                .subscribeOn(Schedulers.io())
                .map { App.initializeNetworking() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissProgressDialog()
                    refreshUI()
                }, {
                    Timber.e(it)
                    dismissProgressDialog()
                    refreshUI()
                })
                .disposeBy(activeUIBag)
    }

    private fun refreshUI() {
        Timber.i("Refreshing UI")
        // let the UI know what we think our settings are
        val deviceConfig = SelrofenCore.getDeviceConfig()

        // grab the current server info
        currentServerAddress = if (SelrofenCore.isEnterprise()) {
            deviceConfig.getActiveServer()
        } else {
            ""
        }

        // update the UI fields
        findViewById<TextView>(R.id.currentServerText).let {
            it.text = currentServerAddress
        }

        Timber.d("Current server is " + deviceConfig.getActiveServer())

        // Every refresh ends in a new heartbeat check, which replaces any earlier one.
        checkCurrentServerStatus()
    }

    /**
     * true gives the good text and icon tinted with utility_2; false gives the error text and icon
     * tinted with utility_1.
     */
    private fun setCurrentServerStatus(available: Boolean) {
        // update the status text
        findViewById<TextView>(R.id.connectionStatusText).let {
            it.text = if (available) {
                getString(R.string.server_status_connection_good)
            } else {
                getString(R.string.server_status_connection_error)
            }
        }

        // now set the image
        findViewById<ImageView>(R.id.connectionImage).let {
            if (available) {
                val color = ViewUtil.getAttributeResID(it.context, R.attr.utility_2)
                it.setImageDrawable(ViewUtil.getDrawable(it.context,
                        R.drawable.ic_status_good, color))
            } else {
                val color = ViewUtil.getAttributeResID(it.context, R.attr.utility_1)
                it.setImageDrawable(ViewUtil.getDrawable(it.context,
                        R.drawable.ic_status_bad, color))
            }
        }
    }

    private fun checkCurrentServerStatus() {
        showProgressDialog()

        // Dropping the old subscription and request first means a late answer from a previous
        // server cannot overwrite the new status.
        checkServerDisposable?.dispose()
        App.appContext.networkClient.cancelRequests(SelrofenRestEndpoint.CHECK_HEARTBEAT)

        // Observable.just captures the address at call time, so a later refreshUI does not change
        // the URL of this request.
        checkServerDisposable = Observable.just(currentServerAddress)
                .subscribeOn(Schedulers.io())               // subscribe and receive on the IO thread
                .observeOn(Schedulers.io())
                .map { server ->
                    var success = false
                    // Any exception is logged and leaves success false, so the map always emits a
                    // pair and the subscriber needs no error handler.
                    try {
                        Timber.d("Checking server heartbeat at $server")
                        val request = Request.Builder()
                                .url("$server" +
                                        SelrofenRestEndpoint.CHECK_HEARTBEAT.endpoint)
                                .get()
                                .build()
                        // isSuccessful is true only for 2xx codes, and use closes the response.
                        // For example, a 503 reply gives false.
                        success = App.appContext.networkClient
                                .newHttpClient(true)
                                .newCall(request)
                                .execute()
                                .use { it.isSuccessful }
                    } catch (e: Exception) {
                        logNetworkError(e)
                    }
                    Pair(server, success)
                }
                .observeOn(AndroidSchedulers.mainThread())  // move to UI thread
                .subscribe { (server, success) ->
                    Timber.d("Server $server is available: $success")
                    // Runs on the main thread for both outcomes, so the spinner always stops
                    // before the icon changes.
                    dismissProgressDialog()

                    // refresh UI
                    setCurrentServerStatus(success)
                }
    }
}
