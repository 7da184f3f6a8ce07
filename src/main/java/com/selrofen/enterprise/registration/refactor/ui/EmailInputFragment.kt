/*
 * Screen where the user types an email address, sees it checked as they type, and submits it to
 * the host. `create` stores the mode, a prefilled address and two flags in the arguments.
 * `onViewCreated` reads them to set up the toolbar, header, field and submit button. Each edit
 * clears the error and calls `validateEmail`, which sets the checkmark and whether submit is
 * enabled. That enabled state gates taps, the keyboard Done action and auto-submit alike. The
 * result leaves only through `Callback`, and only when the host activity implements it.
 */
package com.selrofen.enterprise.registration.refactor.ui

import android.content.Context
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.os.bundleOf
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.views.SecureTextInputLayout
import java.util.Locale

class EmailInputFragment : BaseFragment() {
    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_EMAIL = "email"
        private const val EXTRA_IS_FORGOT_PASSWORD = "isForgotPassword"
        private const val EXTRA_AUTO_SUBMIT_EMAIL = "autoSubmitEmail"
        fun create(mode: Mode, email: String = "", isForgotPassword: Boolean = false, autoSubmitEmail: Boolean = false): EmailInputFragment {
            return EmailInputFragment().apply {
                arguments = bundleOf(
                    EXTRA_MODE to mode,
                    EXTRA_EMAIL to email,
                    EXTRA_IS_FORGOT_PASSWORD to isForgotPassword,
                    EXTRA_AUTO_SUBMIT_EMAIL to autoSubmitEmail
                )
            }
        }
    }

    private var callback: Callback? = null
    /**
     * `lazy` delays `requireContext` until the drawable is first needed after attach. After that,
     * the same drawable is reused on each valid keystroke.
     */
    private val validCheckmark by lazy { ViewUtil.getDrawable(requireContext(), R.drawable.ic_check_mark, R.color.registration_color_accent) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pro_email_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // `getSerializable` returns `Serializable`, not `Mode`, which is why the `when` below
        // needs an `else`. A missing argument falls back to SIGN_IN.
        val mode = arguments?.getSerializable(EXTRA_MODE) ?: Mode.SIGN_IN
        setActivityToolbar(requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar))?.apply {
            title = getString(R.string.registration_title_sign_in)
            // The up arrow is shown unless the forgot-password flag is true. A missing flag counts
            // as false, so the arrow appears.
            if (arguments?.getBoolean(EXTRA_IS_FORGOT_PASSWORD) != true) {
                setHomeButtonEnabled(true)
                setDisplayShowHomeEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        requireView().findViewById<TextView>(R.id.header).text = when (mode){
            Mode.CREATE_NETWORK -> getString(R.string.registration_title_claim_your_network)
            Mode.SIGN_IN -> getString(R.string.registration_title_email_for_selrofen_app, getString(R.string.app_name))
            else -> getString(R.string.registration_title_email_for_selrofen_app, getString(R.string.app_name))
        }

        requireView().findViewById<AppCompatEditText>(R.id.emailInput).apply {
            // The text is set before the watcher is attached, so a prefilled address is not
            // validated here. The first-creation block below handles that.
            setText(arguments?.getString(EXTRA_EMAIL) ?: "")
            // Assigning `filters` replaces any filters the field already had.
            filters = arrayOf(SelrofenEnterpriseUtil.getNoSpacesInputFilter())
            addTextChangedListener(KTextWatcher().apply {
                afterTextChanged {
                    clearError()
                    validateEmail(it.toString())
                }
            })
            // Done submits only when the button is enabled. Returning false leaves other actions,
            // and Done on invalid input, to the default handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (requireView().findViewById<Button>(R.id.submitButton).isEnabled) {
                        requireView().findViewById<Button>(R.id.submitButton).performClick()
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            // The click listener is set inside the field's `apply`, but it belongs to the submit
            // button.
            requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
                SelrofenAnalytics.logEvent(getString(R.string.countly_pro_submit_email))
                dismissKeyboard()
                // The email is lowercased with the root locale before submission. The field
                // itself keeps the typed case.
                callback?.onSubmitEmailClicked(requireView().findViewById<AppCompatEditText>(R.id.emailInput).text.toString().lowercase(Locale.ROOT))
            }
        }

        // This runs only on first creation, so restoring the screen never auto-submits again.
        // Example: `create(SIGN_IN, a valid address, autoSubmitEmail = true)` validates the
        // address, enables the button and clicks it, which calls `onSubmitEmailClicked` at once.
        if (savedInstanceState == null) {
            requireView().findViewById<AppCompatEditText>(R.id.emailInput).apply {
                if (!text.isNullOrEmpty()) {
                    validateEmail(text.toString())
                    val autoSubmitEmail = arguments?.getBoolean(EXTRA_AUTO_SUBMIT_EMAIL, false) == true
                    if (requireView().findViewById<Button>(R.id.submitButton).isEnabled && autoSubmitEmail) {
                        requireView().findViewById<Button>(R.id.submitButton).performClick()
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the activity is checked, with no parent-fragment lookup. If the host does not
        // implement `Callback`, submit does nothing.
        if (context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        // The error shows on the wrapping input layout, not on the field.
        requireView().findViewById<SecureTextInputLayout>(R.id.emailInputLayout).error = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<SecureTextInputLayout>(R.id.emailInputLayout).error = null
    }

    private fun validateEmail(email: String) {
        // `Patterns.EMAIL_ADDRESS` decides validity. An empty string fails, so clearing the field
        // disables submit and removes the checkmark.
        val isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches()
        if (isValid) {
            requireView().findViewById<AppCompatEditText>(R.id.emailInput).setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        } else if(!isValid) {
            // The int overload with 0 for every side removes all compound drawables.
            requireView().findViewById<AppCompatEditText>(R.id.emailInput).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // The button's enabled state mirrors the latest validation result, and the Done and
        // auto-submit paths rely on it.
        requireView().findViewById<Button>(R.id.submitButton).isEnabled = isValid
    }

    interface Callback {
        /**
         * Receives the address lowercased with the root locale.
         */
        fun onSubmitEmailClicked(email: String)
    }

    /**
     * Only CREATE_NETWORK gets its own header text. SIGN_IN and the fallback share one.
     */
    enum class Mode {
        CREATE_NETWORK, SIGN_IN
    }
}
