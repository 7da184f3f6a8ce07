/*
 * Lets the user join one of the networks returned by NetworkManagementService.fetchInvites, or
 * decline them all. Each action shows a progress dialog and starts a service call. The outcome
 * comes back as an event to handleNetworkServiceResult, which dismisses the dialog. On success it
 * either fills NetworkAdapter with the sorted names, first one preselected, or finishes the
 * activity after a join or refusal. Events reach the handler only while the activity is registered
 * with App between onStart and onStop.
 */
package com.selrofen.enterprise.registration.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.networking.requests.NetworkManagementService
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class NetworkSelectActivity : ValidSessionActivity() {

    private val adapter = NetworkAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_routing)

        // Load in the fragment layout
        if (findViewById<FrameLayout>(R.id.fragmentContainer).childCount == 0) {
            LayoutInflater.from(this).inflate(R.layout.fragment_onboarding_select_network, findViewById<FrameLayout>(R.id.fragmentContainer), true)
        }

        // Setup and configure views
        findViewById<Button>(R.id.notNowButton).setOnClickListener { handleDeclineButtonClicked() }
        findViewById<Button>(R.id.joinNetworkButton).setOnClickListener { handleJoinSelectedNetworkClicked() }
        findViewById<RecyclerView>(R.id.availableNetworkList).apply {
            layoutManager = SmoothScrollLinearLayoutManager(this@NetworkSelectActivity, false)
            adapter = this@NetworkSelectActivity.adapter
        }

        // Refresh available networks if we have not done so yet
        if (savedInstanceState == null) {
            refreshAvailableNetworks()
        }
    }

    override fun onStart() {
        super.onStart()
        // The @Subscribe handler below depends on this registration, and unsubscribing in onStop
        // ends delivery while the activity is stopped.
        App.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    // --- private methods ---

    private fun refreshAvailableNetworks() {
        Timber.i("Refreshing available networks")
        showProgressDialog(getString(R.string.select_network_progress_refreshing))
        NetworkManagementService.fetchInvites(this)
    }

    private fun handleDeclineButtonClicked() {
        Timber.i("Declining networks")
        showProgressDialog(getString(R.string.select_network_progress_declining))
        NetworkManagementService.refuseNetworks(this)
    }

    /**
     * If nothing is selected, the click is only logged and returns, with no dialog shown and no
     * request sent.
     */
    private fun handleJoinSelectedNetworkClicked() {
        val network = try {
            adapter.getSelectedNetwork()
        } catch (e: NoSuchElementException) {
            Timber.w("No network selected")
            return
        }
        Timber.i("Joining network: ${network.name}")
        showProgressDialog(getString(R.string.select_network_progress_joining))
        NetworkManagementService.joinNetwork(this, network.name)
    }

    // --- event bus ---

    @Subscribe
    internal fun handleNetworkServiceResult(result: NetworkManagementService.Event) {
        // Work moves to the UI thread before views are touched, since EventBus by default calls
        // subscribers on the posting thread. The dialog is dismissed for every result, whether it
        // succeeded or failed.
        runOnUiThread {
            dismissProgressDialog()

            if (result.success) {
                // Switch on the op type so we can handle different types of results
                // cleanly
                when (result.opType) {
                    NetworkManagementService.OpTypes.GOT_INVITE -> {
                        // Populate the list w/ new network info and select the first one as a default
                        val networks = result.availableNetworkNames
                        if (!networks.isNullOrEmpty()) {
                            // Names are sorted and only index 0 is checked, so ["b", "a"] becomes
                            // a (checked), b. A null or empty list leaves the existing rows and
                            // header unchanged.
                            val processedNetworks = networks.sorted().mapIndexed { index, networkName -> NetworkAdapter.Network(networkName, index == 0) }
                            adapter.setData(processedNetworks)
                            // The plural header is used only when more than one network was
                            // loaded.
                            findViewById<TextView>(R.id.explanationText).text = if (adapter.itemCount > 1)
                                getString(R.string.select_network_header_plural)
                            else
                                getString(R.string.select_network_header_singular)
                        }
                    }
                    // A successful decline or join closes the screen.
                    NetworkManagementService.OpTypes.REFUSE_NETWORK -> finish()
                    NetworkManagementService.OpTypes.JOIN_NETWORK -> finish()
                    else -> Timber.e("Received unsupported OpType: ${result.opType!!.name}")
                }
            } else if (!result.success) {
                // Result isn't a success so we need to show an error to the user
                val error = getString(R.string.event_string_an_unknown_error_occurred)
                // A failure of any op type shows the same generic error and keeps the screen open
                // for another try.
                showError(error)
            }
        }
    }
}
