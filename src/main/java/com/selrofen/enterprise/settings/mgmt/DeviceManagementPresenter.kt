/*
 * Shows the active session's devices and lets the user suspend one, using progress dialogs while
 * requests run. Attaching subscribes the presenter to events through App, draws the list already
 * in the session, then asks the account info service for fresh data. Suspending a device starts a
 * similar request. Both services answer with events whose handlers switch to the UI thread,
 * dismiss the dialog and re-read the list from the session. Detaching unsubscribes so later events
 * no longer reach this presenter.
 */
package com.selrofen.enterprise.settings.mgmt

import android.content.Context
import com.lanbetro.networking.requests.GetAccountInfoService
import com.lanbetro.networking.requests.SuspendDeviceService
import com.lanbetro.selrofen.SelrofenDevice
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.runOnUiThread
import com.selrofen.session.SessionManager
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class DeviceManagementPresenter(private val context: Context, private val sessionManager : SessionManager) : BasePresenter<DeviceManagementPresenter.DeviceManagementView>() {

    override fun attachView(view: DeviceManagementView) {
        super.attachView(view)
        // Subscribing before the server request starts lets the response event reach the handler.
        App.subscribe(this)
        refreshDevicesFromSession()
        refreshDevicesFromServer()
    }

    override fun detachView() {
        super.detachView()
        App.unsubscribe(this)
    }

    private fun refreshDevicesFromSession() {
        val session = sessionManager.activeSession
        if (session != null) {
            // Without an active session the view is left as it was.
            val devices = session.deviceManager.activeDevices.sortedWith(deviceComparator)
            view?.refreshDevices(devices, session.isSSO)
        }
    }

    private fun refreshDevicesFromServer() {
        val displayMsg = context.getString(R.string.device_management_fetching_devices)
        view?.showProgressDialog(displayMsg)
        GetAccountInfoService.fetchAccountInfo(context)
    }

    fun suspendDevice(device: SelrofenDevice) {
        val displayMsg = context.getString(R.string.device_management_suspending_device)
        view?.showProgressDialog(displayMsg)
        SuspendDeviceService.suspendDevice(context, device)
    }

    @Subscribe
    internal fun handleGetAccountInfoServiceEvent(event: GetAccountInfoService.Event) {
        Timber.i("Received response event from account info service. Success: ${event.success}")
        // The success flag is only logged, so the dialog is dismissed and the list re-read whether
        // or not the request worked.
        runOnUiThread {
            view?.dismissProgressDialog()
            refreshDevicesFromSession()
        }
    }

    @Subscribe
    internal fun handleSuspendDeviceServiceEvent(event: SuspendDeviceService.Event) {
        Timber.i("Received response event from suspend device service. Success: ${event.success}")
        runOnUiThread {
            view?.dismissProgressDialog()
            refreshDevicesFromSession()
        }
    }

    // Current install first, then the rest by most recent login
    private val deviceComparator = Comparator<SelrofenDevice> { first, second ->
        val myAppID = sessionManager.activeSession?.appID
        // Example: if neither device is the current install and their lastLoginTime values are 100
        // and 200, compareTo gives -1, which becomes 1, so the 200 device sorts first.
        when {
            first.appID == myAppID -> -1
            second.appID == myAppID -> 1
            else -> -1 * first.lastLoginTime.compareTo(second.lastLoginTime)
        }
    }

    interface DeviceManagementView : BaseView {
        /**
         * The presenter passes session.isSSO as showSyncDeviceButton.
         */
        fun refreshDevices(devices: List<SelrofenDevice>, showSyncDeviceButton: Boolean)
    }
}
