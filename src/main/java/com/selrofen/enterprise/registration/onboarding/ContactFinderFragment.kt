/*
 * Runs an onboarding step that asks whether to use the device contacts to find people. It records
 * the answer on the active session's settings, then tells the host Listener to continue. Declining
 * turns the setting off and continues immediately. Accepting first checks READ_CONTACTS: with the
 * permission it turns the setting on, starts ContactFinderService, logs an analytics event and
 * continues; without it, it requests the permission. The permission result re-enters the accept
 * path when granted. When the request is permanently declined it offers a dialog that links to the
 * app's system settings. The screen also builds an explanation with a tappable privacy policy
 * link.
 */
package com.selrofen.enterprise.registration.onboarding

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.networking.requests.ContactFinderService
import timber.log.Timber

class ContactFinderFragment : BaseFragment() {
    /**
     * Taken from the host context in onAttach; every path that leaves this screen ends by calling
     * it.
     */
    private lateinit var listener : Listener

    companion object {
        fun newInstance() : ContactFinderFragment {
            return ContactFinderFragment()
        }

        /**
         * Passed with the permission request and matched in onRequestPermissionsResult, so results
         * for other request codes are ignored here.
         */
        private val REQUEST_CONTACTS_PERMISSION = 100
    }

    interface Listener {
        fun onContactFinderContinueClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_contact_finder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.declineButton).setOnClickListener {
            handleDeclineButtonClicked()
        }
        requireView().findViewById<Button>(R.id.findContactsButton).setOnClickListener {
            handleFindContactsButtonClicked()
        }

        val explanation2 = requireView().findViewById<TextView>(R.id.explanationText2)
        val contact_finder_privacy = getString(R.string.contact_finder_privacy)
        // The messenger build uses its own privacy policy URL; every other build uses the default
        // one.
        var privacy_policy_url = if(BuildUtils.isMessengerBuild()) R.string.privacy_policy_url_messenger else R.string.privacy_policy_url
        val url = getString(privacy_policy_url)
        // The explanation string receives an HTML anchor as its format argument, with the URL as
        // href and the privacy label as link text.
        val html = getString(R.string.contact_finder_explanation2, "<a href=\"$url\">$contact_finder_privacy</a>")
        explanation2.setText(Html.fromHtml(html))
        // Without LinkMovementMethod, the link span from Html.fromHtml would render but would not
        // react to taps.
        explanation2.movementMethod = LinkMovementMethod.getInstance();
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Listener) {
            this.listener = context
        } else {
            throw IllegalStateException("Parent Context must implement Listener")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty result array, as delivered when the request is interrupted, counts as not
        // granted. Every entry must be PERMISSION_GRANTED for true.
        val granted : Boolean= grantResults.isNotEmpty() && grantResults.all { result ->
            result == PackageManager.PERMISSION_GRANTED
        }
        // Once granted, handleFindContactsButtonClicked passes its hasPermission check, so it
        // enables the finder and continues instead of asking again.
        if (requestCode == REQUEST_CONTACTS_PERMISSION && granted) {
            val event = getString(R.string.countly_contact_permissions_enabled)
            SelrofenAnalytics.logEvent(event)
            handleFindContactsButtonClicked()
            return
        } else if (requestCode == REQUEST_CONTACTS_PERMISSION && PermissionManager.isPermanentlyDeclined(activity, Manifest.permission.READ_CONTACTS)) {
            // Both dialog buttons share this listener: only the positive button opens settings,
            // and either button dismisses the dialog.
            val alertDialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The "package:" URI points the settings screen at this app's own details
                    // page, where the permission can be granted by hand.
                    val eventIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context?.packageName}"))
                    eventIntent.addCategory(Intent.CATEGORY_DEFAULT)
                    eventIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(eventIntent)
                }
                dialog.dismiss()
            }

            showAlert(getString(R.string.permissions_required),
                    getString(R.string.permissions_in_order_to_use_this_feature_your_permission_is_required),
                    false,
                    getString(R.string.dialog_button_settings),
                    alertDialogClickListener,
                    getString(R.string.dialog_button_cancel),
                    alertDialogClickListener
            )
        }

        // Reached on both denial paths; the granted path returns before this call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun handleDeclineButtonClicked() {
        Timber.i("Decline button clicked")

        // With no active session, the safe calls skip the setting, but the flow still continues.
        SelrofenSession.getActiveSession()?.settings?.isFriendFinderEnabled = false

        listener.onContactFinderContinueClicked()
    }

    private fun handleFindContactsButtonClicked() {
        Timber.i("Find contacts button clicked")
        if(PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            SelrofenSession.getActiveSession()?.settings?.isFriendFinderEnabled = true
            // context!! throws if the fragment is detached when this runs, for example when it is
            // re-entered from a late permission result.
            ContactFinderService.start (context!!)
            val event = getString(R.string.countly_contact_finder_enabled)
            SelrofenAnalytics.logEvent(event)
            listener.onContactFinderContinueClicked()
        } else {
            // The answer arrives asynchronously in onRequestPermissionsResult under
            // REQUEST_CONTACTS_PERMISSION.
            PermissionManager.requestPermissions(this, REQUEST_CONTACTS_PERMISSION, Manifest.permission.READ_CONTACTS)
        }
    }
}
