/*
 * Shows the registration entry screen with register, login and support controls. Register and
 * login taps are handed to the hosting activity through MessengerRegistrationRouter. The router is
 * taken from the context in onAttach, which runs before the view exists, so it is set before any
 * click can reach a handler. Attaching to a host that does not implement the router fails at once.
 * The support control opens a URL from string resources in another app, but only when some
 * installed app can handle it.
 */
package com.selrofen.enterprise.registration.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.registration.router.MessengerRegistrationRouter
import timber.log.Timber

class MessengerRoutingFragment : BaseFragment() {
    /**
     * Assigned only in onAttach; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var router: MessengerRegistrationRouter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration_routing_messenger, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() returns the view inflated by onCreateView, so these lookups cannot fail
        // for lack of a view at this point.
        requireView().findViewById<Button>(R.id.registerButton).setOnClickListener {
            handleRegistrationClicked()
        }
        requireView().findViewById<Button>(R.id.loginButton).setOnClickListener {
            handleLoginClicked()
        }

        // The support control is looked up as a TextView, not a Button, so the layout must declare
        // it as a TextView or subclass.
        requireView().findViewById<TextView>(R.id.supportButton).setOnClickListener  {
            handleSupportButtonClicked()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is MessengerRegistrationRouter) {
            this.router = context
        } else {
            throw IllegalStateException("Parent Context must implement MessengerRegistrationRouter")
        }
    }

    private fun handleRegistrationClicked() {
        Timber.i("Register button clicked")

        router.routeToAgreeAndContinue(false)
    }

    private fun handleLoginClicked() {
        Timber.i("Login button clicked")

        router.routeToLogin()
    }

    private fun handleSupportButtonClicked() {
        Timber.i("Support button clicked")

        val url = Uri.parse(getString(R.string.support_url))
        val intent = Intent(Intent.ACTION_VIEW, url)
        // activity is null while the fragment is detached, and then nothing is launched.
        val packageManager = activity?.packageManager

        if (packageManager != null) {
            // resolveActivity returns null when no installed app handles this VIEW intent;
            // skipping startActivity then avoids an ActivityNotFoundException.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }
}
