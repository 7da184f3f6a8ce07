/*
 * Shows the onboarding screen that offers inviting users by email, from contacts, or skipping.
 * Each of the three choices is passed to the hosting activity through InviteNewUsersSelector,
 * which is captured in onAttach. The description text and the action bar title both have the app
 * name filled in. Clicks are ignored if the host does not implement the selector.
 */
package com.selrofen.enterprise.registration.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.ViewUtil

class InviteNewUsersFragment : BaseFragment() {

    /**
     * Stays null when the attaching context is not an InviteNewUsersSelector, so every click
     * handler uses a null-safe call.
     */
    private var selector: InviteNewUsersSelector? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_invite_new_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appName = getString(R.string.app_name)
        requireView().findViewById<TextView>(R.id.descriptionText).text = getString(R.string.invite_to_selrofen_description, appName)
        requireView().findViewById<RelativeLayout>(R.id.emailLayout).setOnClickListener { selector?.onInviteByEmailSelected() }
        requireView().findViewById<RelativeLayout>(R.id.contactsLayout).setOnClickListener { selector?.onInviteContactsSelected() }
        requireView().findViewById<Button>(R.id.skipButton).setOnClickListener { selector?.onSkipSelected() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InviteNewUsersSelector) {
            selector = context
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as ValidSessionActivity).supportActionBar?.apply {
            // Requires the hosting activity to be a ValidSessionActivity. Sets a close icon tinted
            // with the theme's colorPrimaryDark as the Up indicator.
            setHomeAsUpIndicator(ViewUtil.getDrawable(requireContext(), R.drawable.ic_close_white_24dp, ViewUtil.getAttributeResID(requireContext(), R.attr.colorPrimaryDark)))
            title = getString(R.string.activity_title_invite_to_selrofen, getString(R.string.app_name))
        }
    }

    interface InviteNewUsersSelector {
        fun onInviteByEmailSelected()
        fun onInviteContactsSelected()
        fun onSkipSelected()
    }
}
