/*
 * Runs the first sign-in screen, where the user enters an email and picks plain email sign-in or
 * SSO. A text watcher checks each edit against the platform email pattern, shows or hides a
 * checkmark and enables or disables both sign-in buttons together. Either button logs an analytics
 * event, then passes the lowercased email and an sso flag to the Callback the host context
 * provides in onAttach. An email given to create is put into the field when the view is built, and
 * on tablets the icon is hidden and the root background removed.
 */
package com.selrofen.enterprise.registration.refactor.ui.pro

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.SecureTextInputLayout
import java.util.Locale

class ProLaunchFragmentV2 : BaseFragment() {

    /**
     * Set in onAttach only when the host context implements Callback; while it is null, both
     * sign-in clicks still log analytics but hand the email to no one.
     */
    private var callback: Callback? = null

    /**
     * Built the first time a valid email is seen and reused after that; context!! requires the
     * fragment to have a context at that first read.
     */
    private val validCheckmark by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pro_launch_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Custom toolbar
        setActivityToolbar(requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar))?.apply {
            title = getString(R.string.registration_title_welcome)
        }

        // Hero text
        requireView().findViewById<TextView>(R.id.welcomeText).text =
            getString(R.string.dashboard_welcome_to_selrofen, getString(R.string.app_name))

        // Email Input
        requireView().findViewById<AppCompatEditText>(R.id.emailInput).filters = arrayOf(
            SelrofenEnterpriseUtil.getNoSpacesInputFilter()
        )
        // This watcher is registered before the username is restored below, so the setText there
        // also goes through clearError and validateEmail.
        requireView().findViewById<AppCompatEditText>(R.id.emailInput).addTextChangedListener(
            KTextWatcher().apply {
                afterTextChanged {
                    clearError()
                    validateEmail(it!!.toString())
                }
            }
        )
        // The analytics event is logged before the callback, so it is recorded even when no
        // Callback is attached.
        requireView().findViewById<Button>(R.id.emailLoginButton).setOnClickListener {
            dismissKeyboard()
            SelrofenAnalytics.logEvent(getString(R.string.countly_registration_v2_continue_with_email))
            // Both buttons send the same lowercased address (root locale). Only the sso flag
            // differs.
            callback?.onSignInClicked(requireView().findViewById<AppCompatEditText>(R.id.emailInput).text.toString().lowercase(Locale.ROOT), false)
        }
        requireView().findViewById<Button>(R.id.ssoLoginButton).setOnClickListener {
            dismissKeyboard()
            SelrofenAnalytics.logEvent(getString(R.string.countly_registration_v2_new_sso))
            callback?.onSignInClicked(requireView().findViewById<AppCompatEditText>(R.id.emailInput).text.toString().lowercase(Locale.ROOT), true)
        }

        // Version
        requireView().findViewById<TextView>(R.id.versionText).text = SelrofenEnterpriseUtil.getVersionAndCode(context)

        // Restore email
        (arguments?.getString(EXTRA_USERNAME))?.let {
            requireView().findViewById<AppCompatEditText>(R.id.emailInput).setText(it)
        }

        // On first creation a prefilled email is validated explicitly so that the checkmark and
        // buttons match the text; an empty field is left as laid out.
        if (savedInstanceState == null) {
            // Check for default email
            if (!requireView().findViewById<AppCompatEditText>(R.id.emailInput).text.isNullOrEmpty()) {
                validateEmail(requireView().findViewById<AppCompatEditText>(R.id.emailInput).text.toString())
            }
        }

        // Gone for tablets
        if (isTablet()) {
            requireView().findViewById<ImageView>(R.id.icon).setVisible(false)
            requireView().findViewById<ConstraintLayout>(R.id.root).background = null
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<SecureTextInputLayout>(R.id.emailInputLayout).error = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<SecureTextInputLayout>(R.id.emailInputLayout).error = null
    }

    private fun validateEmail(email: String) {
        val valid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        if (valid) {
            requireView().findViewById<AppCompatEditText>(R.id.emailInput).setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        } else {
            // Passing zero resource ids clears the compound drawables on all four sides, which
            // removes the checkmark.
            requireView().findViewById<AppCompatEditText>(R.id.emailInput).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // Both buttons share one validity result, so neither flow can start from an address that
        // failed the pattern.
        requireView().findViewById<Button>(R.id.emailLoginButton).isEnabled = valid
        requireView().findViewById<Button>(R.id.ssoLoginButton).isEnabled = valid
    }

    interface Callback{
        fun onSignInClicked(email: String, sso: Boolean)
    }

    companion object{
        private const val EXTRA_USERNAME = "username"

        /**
         * username defaults to null, which leaves the email field empty when the view is built.
         */
        fun create(username: String? = null): ProLaunchFragmentV2 {
            return ProLaunchFragmentV2().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_USERNAME, username)
                }
            }
        }
    }
}
