/*
 * Shows a help dialog on how to add this device using another device. initializeUI inflates the
 * layout, puts the app name into the explanation text and makes the back button dismiss the
 * dialog. create builds the dialog with no arguments.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

class RegisterDeviceHelpDialog: BaseRegistrationDialog() {


    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val view = layoutInflater.inflate(R.layout.dialog_register_device_help, parent, false)
        view.findViewById<TextView>(R.id.addDeviceMessage2).text =
                getString(R.string.registration_add_device_other_device_explanation, getString(R.string.app_name))
        view.findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            dismiss()
        }

        return view
    }

    companion object {
        fun create(): RegisterDeviceHelpDialog {
            return RegisterDeviceHelpDialog()
        }
    }

}
