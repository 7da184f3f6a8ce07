/*
 * Shows a help dialog from the dialog_sso_help layout, supplying its content view through the
 * initializeUI override; the dismiss button closes it, and create is the only factory.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog

class CompanyIDHelpDialog : BaseRegistrationDialog()
{
    companion object
    {
        fun create() = CompanyIDHelpDialog()
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View
    {
        val layout = layoutInflater.inflate(R.layout.dialog_sso_help, parent, false)
        layout.findViewById<Button>(R.id.dismissButton).setOnClickListener { dismiss() }
        return layout
    }
}
