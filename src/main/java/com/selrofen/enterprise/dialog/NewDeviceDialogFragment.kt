/*
 * Shows a one-time new-device notice inside the BaseRegistrationDialog frame. However it is
 * dismissed, it records in the default shared preferences that the device is no longer new. The
 * close button simply dismisses, which leads to the same preference write.
 */
package com.selrofen.enterprise.dialog

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

class NewDeviceDialogFragment : BaseRegistrationDialog() {

    companion object {
        @JvmStatic
        fun newInstance(): NewDeviceDialogFragment {
            return NewDeviceDialogFragment()
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.layout_new_device, parent, false)
        view.findViewById<Button>(R.id.new_device_close).setOnClickListener {
            dismiss()
        }
        val newDeviceTeamMessage = view.findViewById<TextView>(R.id.newDeviceTeamMessage)
        val deviceTeamMessage = getString(R.string.new_device_team)
        // The team message string takes the app name as its format argument.
        newDeviceTeamMessage.text = String.format(deviceTeamMessage, getString(R.string.app_name))
        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // apply writes asynchronously, and the write is skipped when the fragment has no context
        // at dismissal.
        context?.let { context ->
            SharedPreferencesHelper.getDefaultSharedPreferences(context).edit()
                    .putBoolean("device_is_new", false)
                    .apply()
        }
    }
}
