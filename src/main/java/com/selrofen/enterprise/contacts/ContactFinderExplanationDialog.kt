/*
 * Shows a themed, title-less dialog explaining Contact Finder, with two messages filled in with
 * the app name and a button that dismisses it. The second message is rendered from HTML and
 * carries a tappable privacy-policy link. The class is open, and subclasses extend its creation
 * and dismissal.
 */
package com.selrofen.enterprise.contacts

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.ThemeManager

open class ContactFinderExplanationDialog : DialogFragment() {

    companion object {
        /**
         * Create a new instance of the Contact Finder informational dialog.
         *
         * @return New instance of the Contact Finder information.
         */
        fun create(): ContactFinderExplanationDialog {
            return ContactFinderExplanationDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set in onCreate, before the dialog is built, so that it follows the
        // current app theme.
        setStyle(STYLE_NO_TITLE, ThemeManager.getCurrentTheme().themeRes)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_contact_finder_help, container, false)

        val appName = getString(R.string.app_name)
        val privacyPolicyUrl = getString(R.string.privacy_policy_url)
        // Anchor markup is placed into the message format so that Html.fromHtml turns it into a
        // link span.
        val privacyLink = "<a href=\"$privacyPolicyUrl\">${getString(R.string.contact_finder_help_message2_privacy)}</a>"

        val contentMessage1 = view.findViewById<TextView>(R.id.contentMessage1)
        contentMessage1.text = getString(R.string.contact_finder_help_message1, appName, appName)

        val contentMessage2 = view.findViewById<TextView>(R.id.contentMessage2)
        contentMessage2.text = Html.fromHtml(getString(R.string.contact_finder_help_message2, appName, privacyLink))

        val contentMessage2Link = view.findViewById<TextView>(R.id.contentMessage2)
        // Without LinkMovementMethod the link span is drawn but does not respond to taps.
        contentMessage2Link.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<Button>(R.id.dismissButton).setOnClickListener {
            dismiss()
        }

        return view
    }
}
