/*
 * Lists the account's devices and offers an add-device button, with DeviceManagementPresenter
 * supplying the data. The presenter and adapter are created lazily on first use, which is after
 * the fragment has a context. The adapter is started before the presenter is attached in onStart,
 * and onStop undoes these steps in reverse order. The presenter calls refreshDevices with the
 * device list and a flag that controls the button. A suspend tap opens a confirmation dialog, and
 * only the confirm button passes the device on to the presenter.
 */
package com.selrofen.enterprise.settings.mgmt

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.selrofen.SelrofenDevice
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.settings.OnboardNewDeviceActivity
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.setVisible

class DeviceManagementFragment : ValidSessionFragment(),
    DeviceManagementPresenter.DeviceManagementView,
    SelrofenDeviceClickListener {

    private val presenter by lazy {
        DeviceManagementPresenter(
            requireContext(),
            App.appContext.sessionManager
        )
    }

    private val adapter by lazy {
        // The app ID is read once, when the adapter is first created; a later change of session
        // won't reach it.
        val currentAppID = App.appContext.sessionManager.activeSession?.appID ?: ""
        SelrofenDeviceAdapter(
            requireContext(),
            currentAppID,
            this
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val devices = requireView().findViewById<RecyclerView>(R.id.deviceList)
        devices.adapter = adapter

        devices.layoutManager = SmoothScrollLinearLayoutManager(devices.context, false)
        devices.addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(devices.context, R.drawable.list_divider)))
        // Item changes don't change the list's own size, so RecyclerView can skip a full relayout
        // when items update.
        devices.setHasFixedSize(true)

        // Hidden until the presenter reports that syncing a device is available
        requireView().findViewById<Button>(R.id.addDeviceButton).setVisible(false)
        // Each tap logs an analytics event before opening the onboarding screen.
        requireView().findViewById<Button>(R.id.addDeviceButton).setOnClickListener {
            SelrofenAnalytics.logEvent(getString(R.string.countly_manually_add_device_clicked))
            startActivity(Intent(requireContext(), OnboardNewDeviceActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        adapter.start()
        presenter.attachView(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.detachView()
        adapter.stop()
    }

    override fun refreshDevices(devices: List<SelrofenDevice>, showSyncDeviceButton: Boolean) {
        // Each refresh resets the button's visibility from the presenter's flag, overriding the
        // initial hidden state.
        requireView().findViewById<Button>(R.id.addDeviceButton).setVisible(showSyncDeviceButton)

        // The adapter's items are replaced by the list passed in.
        adapter.setItems(devices)
    }

    override fun onSuspendDeviceClicked(device: SelrofenDevice) {
        val title = getString(R.string.device_management_are_you_sure)
        val body = getString(R.string.device_management_suspend_device_warning, getString(R.string.app_name))
        // The dialog only triggers suspendDevice from its first button; the cancel button is given
        // no action here.
        showAlert(
            title,
            body,
            false,
            getString(R.string.dialog_button_reset),
            DialogInterface.OnClickListener { _, _ -> presenter.suspendDevice(device) },
            getString(R.string.dialog_button_cancel)
        )
    }
}
