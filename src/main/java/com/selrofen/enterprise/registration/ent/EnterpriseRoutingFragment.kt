/*
 * Shows the enterprise entry screen, where a load button opens EnterpriseConfigLoadingActivity's
 * file browser and a help view opens EnterpriseConfigHelpDialog. Each time the fragment starts, it
 * checks for a device config. If one exists, it hands off to login through the router inherited
 * from BaseEnterpriseRegistrationFragment, so a config created while the fragment was in the
 * background moves the user on when they return.
 */
package com.selrofen.enterprise.registration.ent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.EnterpriseConfigHelpDialog
import timber.log.Timber

class EnterpriseRoutingFragment : BaseEnterpriseRegistrationFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration_routing_enterprise, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // this.view is the view just returned by onCreateView, so the !! holds at this point.
        this.view!!.findViewById<Button>(R.id.loadConfigButton).setOnClickListener { handleLoadConfigClicked() }
        this.view!!.findViewById<TextView>(R.id.helpButton).setOnClickListener { handleHelpClicked() }


    }

    /**
     * This check sits in onStart rather than onViewCreated so that it runs again on every return
     * to the screen. It passes the config's OIDC flag to the router.
     */
    override fun onStart() {
        super.onStart()
        val deviceConfig = SelrofenCore.getDeviceConfig()
        if (deviceConfig.exists()) {
            Timber.d("Configuration already exists, routing to login")
            router.routeToLogin(deviceConfig.isOIDCEnabled())
        }
    }

    private fun handleLoadConfigClicked() {
        // When the fragment is detached, context is null and the click does nothing.
        context?.let {
            EnterpriseConfigLoadingActivity.launchConfigBrowser(it)
        }
    }

    private fun handleHelpClicked() {
        Timber.d("Help button clicked")
        // The dialog is tagged with its class's simple name in the child fragment manager.
        EnterpriseConfigHelpDialog.newInstance().show(childFragmentManager, EnterpriseConfigHelpDialog::class.simpleName)
    }

    companion object {
        fun newInstance() : EnterpriseRoutingFragment {
            return EnterpriseRoutingFragment()
        }
    }
}
