/*
 * Shows the registration screen where the user accepts the terms: it inflates the layout, sets a
 * tablet background, fills the title with the app name, and makes the terms text's links
 * clickable. The SSO choice is put into the arguments by newInstance and read back in
 * onViewCreated, so instances should be built through newInstance. The agree button picks the next
 * route from the build type and that flag.
 */
package com.selrofen.enterprise.registration

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

class AgreeAndContinueFragment : BaseRegistrationFragment() {

    companion object {
        private const val EXTRA_USE_SSO = "useSSO"

        /**
         * Stores the flag in the arguments bundle so it is restored with the fragment, unlike a
         * value passed to a constructor.
         */
        fun newInstance(useSSO: Boolean = false): AgreeAndContinueFragment {
            return AgreeAndContinueFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(EXTRA_USE_SSO, useSSO)
                }
            }
        }
    }

    private var useSSO = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration_agree_and_continue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (isTablet()) {
            view.setBackgroundResource(R.drawable.registration_tablet_sheet_bg)
        }

        // When arguments exist but lack the key, getBoolean gives false; only a null bundle keeps
        // the field's current value.
        useSSO = arguments?.getBoolean(EXTRA_USE_SSO) ?: useSSO

        requireView().findViewById<TextView>(R.id.titleText).text =
                context?.getString(R.string.registration_title_agree_and_continue, context?.getString(R.string.app_name))

        requireView().findViewById<TextView>(R.id.instructions).apply {
            text = SelrofenEnterpriseUtil.formatTermsOfUseText(context)
            // Without LinkMovementMethod the links in the formatted terms text would show but not
            // respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }

        requireView().findViewById<Button>(R.id.agreeContinueButton).setOnClickListener {
            // The messenger-build check comes first, so it wins even when useSSO is true.
            when {
                BuildUtils.isMessengerBuild() -> router.routeToMessengerRegistration()
                useSSO -> router.routeToSSOLogin()
            }
        }
    }
}
