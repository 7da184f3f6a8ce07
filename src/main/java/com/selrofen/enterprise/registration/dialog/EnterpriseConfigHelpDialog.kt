/*
 * Shows configuration help inside the registration frame, with the help address from resources as
 * a tappable link and a button that closes the dialog.
 */
package com.selrofen.enterprise.registration.dialog

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selrofen.enterprise.R

class EnterpriseConfigHelpDialog : BaseRegistrationDialog() {

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val rootView = layoutInflater.inflate(R.layout.fragment_registration_help_config, parent, false)

        val enterpriseUrl = getString(R.string.help_config_url)
        rootView.findViewById<TextView>(R.id.enterpriseUrl).apply {
            text = Html.fromHtml("<a href=\"https://$enterpriseUrl\">$enterpriseUrl</a>")
            // Without this movement method the anchor would render but would not respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        rootView.findViewById<Button>(R.id.dismissButton).setOnClickListener { dismiss() }
        return rootView
    }

    companion object {
        fun newInstance(): EnterpriseConfigHelpDialog {
            return EnterpriseConfigHelpDialog()
        }
    }
}
