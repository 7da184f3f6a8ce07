/*
 * Shows help for invite codes: the inflated layout gets a tappable link built from two string
 * resources, plus a button that closes the dialog, and newInstance is the only factory shown.
 */
package com.selrofen.enterprise.registration.dialog

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.R
import kotlinx.android.synthetic.main.fragment_registration_help_invite_code.view.*

class InviteCodeHelpDialog : BaseRegistrationDialog() {

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.fragment_registration_help_invite_code, parent, false).apply {
            val url = getString(R.string.help_invite_code_pro_self_serve)
            val title = getString(R.string.help_invite_code_registration)

            // render the self-serve link as a clickable anchor
            selfServeUrl.text = Html.fromHtml("<a href=\"${url}\">${title}</a>")
            // Without LinkMovementMethod the anchor would only look like a link, and taps would
            // not open its href.
            selfServeUrl.movementMethod = LinkMovementMethod.getInstance()

            dismissButton.setOnClickListener {
                dismiss()
            }
        }
    }

    companion object {
        fun newInstance() = InviteCodeHelpDialog()
    }
}
