/*
 * Lets a new user choose a password for a username and a PasswordRequirements, both passed as
 * arguments through create(). It shows the requirements as text and re-validates both fields after
 * every edit. A password passes only if it fully matches the requirements' regex, and the
 * confirmation passes only if the password passes and the two are equal. Each field that passes
 * gets a checkmark, and submit is enabled only when both pass. Submit, or Done on the confirmation
 * field while submit is enabled, logs an event, hides the keyboard and hands the confirmation text
 * to the host's Callback.
 */
package com.selrofen.enterprise.registration.refactor.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.registration.model.PasswordRequirements

import java.util.regex.Pattern

class PasswordCreationFragment : BaseFragment() {

    private var callback: Callback? = null

    /**
     * Placeholder until onViewCreated replaces it with the argument or a fresh default.
     */
    private var passwordRequirements: PasswordRequirements = PasswordRequirements()

    /**
     * Built lazily on the first valid match; context!! throws if this is first read while the
     * fragment is detached.
     */
    private val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password_creation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        // A missing bundle or key yields an empty name in the welcome subheader.
        val username = args?.getString(EXTRA_USERNAME, "") ?: ""
        // create() may store a null parcelable, in which case default requirements are used here.
        passwordRequirements = args?.getParcelable(EXTRA_PASSWORD_REQUIREMENTS) ?: PasswordRequirements()

        setActivityToolbar(view.findViewById<CenteredTitleToolbar>(R.id.toolbar))?.apply {
            title = getString(R.string.registration_title_choose_password)
        }

        view.findViewById<TextView>(R.id.subheader).text =
            getString(R.string.registration_title_welcome_user, username)

        view.findViewById<AppCompatEditText>(R.id.passwordInput).addTextChangedListener(
            KTextWatcher().apply {
                afterTextChanged {
                    // Any edit clears a previously shown error before re-validating.
                    clearError()
                    val passwordInput = view.findViewById<AppCompatEditText>(R.id.passwordInput)
                    val passwordConfirmationInput = view.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput)
                    // Both fields are re-read so that an edit to either re-validates the pair; for
                    // example, changing the password after a matching confirmation removes the
                    // confirmation's checkmark and disables submit.
                    validatePasswords(
                        passwordInput.text.toString(),
                        passwordConfirmationInput.text.toString()
                    )
                }
            }
        )

        view.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput)
            .addTextChangedListener(
                KTextWatcher().apply {
                    // Same handler as the password field's, so the order in which the fields are
                    // typed doesn't matter.
                    afterTextChanged {
                        clearError()
                        val passwordInput = view.findViewById<AppCompatEditText>(R.id.passwordInput)
                        val passwordConfirmationInput = view.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput)
                        validatePasswords(
                            passwordInput.text.toString(),
                            passwordConfirmationInput.text.toString()
                        )
                    }
                }
            )

        view.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && view.findViewById<Button>(R.id.submitButton).isEnabled) {
                view.findViewById<Button>(R.id.submitButton).performClick()
                return@setOnEditorActionListener true
            }

            false
        }

        view.findViewById<Button>(R.id.submitButton).setOnClickListener {
            SelrofenAnalytics.logEvent(getString(R.string.countly_pro_password_set))
            dismissKeyboard()
            // The confirmation text is sent because, while the button is enabled, validation has
            // found it equal to the password field.
            callback?.onSubmitNewUserPasswordClicked(view.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput).text.toString())
        }

        // Lists the length rule first, then each nonzero count on its own line indented by two
        // spaces, with a comma ending the previous line, and a final period. Each count above 1
        // gets an appended 's'. For example, minLength 8 and uppercase 2 with the rest 0 gives the
        // length text, ",", a newline, two spaces, the uppercase text plus "s", then ".".
        buildString {
            append(context?.getString(R.string.password_requirements_length, passwordRequirements.minLength))
            if (passwordRequirements.uppercase > 0) {
                append(',')
                appendLine()
                append("  ")
                append(context?.getString(R.string.password_requirements_uppercase, passwordRequirements.uppercase))
                if (passwordRequirements.uppercase > 1) append('s')
            }
            if (passwordRequirements.lowercase > 0) {
                append(',')
                appendLine()
                append("  ")
                append(context?.getString(R.string.password_requirements_lowercase, passwordRequirements.lowercase))
                if (passwordRequirements.lowercase > 1) append('s')
            }
            if (passwordRequirements.numbers > 0) {
                append(',')
                appendLine()
                append("  ")
                append(context?.getString(R.string.password_requirements_numbers, passwordRequirements.numbers))
                if (passwordRequirements.numbers > 1) append('s')
            }
            if (passwordRequirements.symbols > 0) {
                append(',')
                appendLine()
                append("  ")
                append(context?.getString(R.string.password_requirements_symbols, passwordRequirements.symbols))
                if (passwordRequirements.symbols > 1) append('s')
            }
            append('.')
        }.let {
            view.findViewById<TextView>(R.id.passwordRequirementsText).text = it
        }
    }

    /**
     * Only a context that implements Callback receives submitted passwords.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Callback) {
            callback = context
        }
    }

    interface Callback {
        fun onSubmitNewUserPasswordClicked(password: String)
    }

    override fun showError(errorMessage: String) {
        // view!! throws if called before the view is created or after it is destroyed.
        view!!.findViewById<SecureTextInputLayout>(R.id.passwordConfirmationInputLayout).error =
            errorMessage
    }

    override fun clearError() {
        view!!.findViewById<SecureTextInputLayout>(R.id.passwordConfirmationInputLayout).error =
            null
    }

    private fun validatePasswords(password: String, passwordConfirmation: String) {
        // matches() requires the whole password to fit the regex, not just part of it.
        var isPasswordValid = Pattern.compile(passwordRequirements.regex).matcher(password).matches()
        if (isPasswordValid) {
            view!!.findViewById<AppCompatEditText>(R.id.passwordInput).setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        } else if (!isPasswordValid) {
            // Zero resource ids remove every compound drawable, clearing any earlier checkmark.
            view!!.findViewById<AppCompatEditText>(R.id.passwordInput).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // An invalid password leaves this false, so even identical text shows no confirmation
        // checkmark.
        var isPasswordConfirmationValid = false
        if (isPasswordValid) {
            // Compares the characters exactly, case-sensitively.
            isPasswordConfirmationValid = passwordConfirmation.contentEquals(password)
        }

        if (isPasswordConfirmationValid) {
            view!!.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput).setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        } else if (!isPasswordConfirmationValid) {
            view!!.findViewById<AppCompatEditText>(R.id.passwordConfirmationInput).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Recomputed on every edit, so a later change that breaks either rule disables submit
        // again.
        view!!.findViewById<Button>(R.id.submitButton).isEnabled = isPasswordValid && isPasswordConfirmationValid
    }

    companion object {
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_PASSWORD_REQUIREMENTS = "passwordRequirements"

        /**
         * A null passwordRequirements is put in the bundle as is; onViewCreated falls back to
         * defaults for it.
         */
        fun create(username: String, passwordRequirements: PasswordRequirements? = null): PasswordCreationFragment {
            return PasswordCreationFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_USERNAME, username)
                    putParcelable(EXTRA_PASSWORD_REQUIREMENTS, passwordRequirements)
                }
            }
        }
    }
}
