/*
 * Shows the active session's ID connections as a list sorted by value, and lets the user open a
 * screen to add one or ask to remove one. On start it registers for events, fills the list at once
 * from the session's stored connections, then asks the server for account info behind a progress
 * dialog. When an account-info or connection-service event arrives, it closes the dialog and
 * rebuilds the list from the session again. Delete taps travel from the adapter's row button to
 * this activity and then to IDConnectionService, and the event subscription lasts only from
 * onStart to onStop.
 */
package com.selrofen.enterprise.settings.idconnect

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.networking.requests.GetAccountInfoService
import com.lanbetro.networking.requests.IDConnectionService
import com.lanbetro.selrofen.SelrofenIDConnection
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.setVisible
import kotlinx.android.synthetic.main.activity_id_connections.*
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivityForResult

class IDConnectionsActivity : ValidSessionActivity(),
    IDConnectionsAdapter.ConnectionClickListener {

    companion object {
        private const val REQUEST_ADD_CONNECTION = 100
    }

    /**
     * Created in onCreate, which runs before onStart, so the refresh in onStart can use it.
     */
    private lateinit var adapter: IDConnectionsAdapter

    override val enableSwipeBack: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_connections)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.my_account_add_phone_number)
        }

        adapter = IDConnectionsAdapter(this, this)

        // The header string is formatted with the app name as its argument.
        headerText.text = getString(R.string.id_connections_header_text, getString(R.string.app_name))
        fab.setOnClickListener {
            startActivityForResult<AddIDConnectionActivity>(REQUEST_ADD_CONNECTION)
        }

        connectionsList.layoutManager = LinearLayoutManager(connectionsList.context, RecyclerView.VERTICAL, false)
        connectionsList.adapter = adapter
    }

    override fun onStart() {
        super.onStart()
        // Subscribing before the fetch starts means the reply event can reach this activity.
        App.subscribe(this)
        // Cached data goes up first so the list isn't blank while the server request is pending.
        refreshConnectionsFromSession()
        refreshConnectionsFromServer()
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    private fun refreshConnectionsFromSession() {
        // With no active session nothing happens, and the list keeps whatever it showed before.
        App.appContext.sessionManager.activeSession?.also { session ->
            val connections = session.deviceManager
                .activeIDConnections
                .sortedBy { it.value }
            // Clearing before adding replaces the contents, so repeated refreshes don't duplicate
            // rows.
            adapter.clear()
            adapter.addAll(connections)

            // The empty view is shown only when there are zero connections.
            emptyView.setVisible(connections.isEmpty())
        }
    }

    private fun refreshConnectionsFromServer() {
        // The progress dialog opens only when a request is actually sent, so it is never left
        // waiting on a request that was never made.
        App.appContext.sessionManager.activeSession?.also {
            showProgressDialog(getString(R.string.id_connections_fetching_connections))
            GetAccountInfoService.fetchAccountInfo(this)
        }
    }

    override fun onDeleteConnectionClicked(connection: SelrofenIDConnection) {
        showProgressDialog(getString(R.string.id_connections_removing_connection))
        // The outcome arrives later as an IDConnectionService.Event, handled below.
        IDConnectionService.removeConnection(this, connection)
    }

    @Subscribe
    internal fun onGetAccountInfoEvent(event: GetAccountInfoService.Event) {
        // EventBus delivers on the posting thread by default, so UI work is moved onto the main
        // thread.
        runOnUiThread {
            dismissProgressDialog()
            // The event's contents aren't read; the list is rebuilt from the session's device
            // manager instead.
            refreshConnectionsFromSession()
        }
    }

    @Subscribe
    internal fun onIDConnectionEvent(event: IDConnectionService.Event) {
        runOnUiThread {
            dismissProgressDialog()
            refreshConnectionsFromSession()
        }
    }
}
