/*
 * Shows the company ID help content inside the shared registration frame, with one button that
 * just closes the dialog. newInstance takes no arguments, so there is no state to pass in.
 */
package com.selrofen.enterprise.registration.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R

class CompanyIDHelpDialog : BaseRegistrationDialog() {

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val rootView = layoutInflater.inflate(R.layout.fragment_registration_help_company_id, parent, false)
        rootView.findViewById<Button>(R.id.dismissButton).setOnClickListener { dismiss() }

        return rootView
    }

    companion object {
        fun newInstance(): CompanyIDHelpDialog {
            return CompanyIDHelpDialog()
        }
    }
}
