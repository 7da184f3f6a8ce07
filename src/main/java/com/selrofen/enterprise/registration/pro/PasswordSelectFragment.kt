/*
 * Lets the user choose and confirm a password during registration, checking it live against rules
 * from the device server configuration. Each edit in either field reruns validateInputs. That
 * method marks valid fields with a check mark, shows or hides a text listing the requirements, and
 * enables the submit button only when both fields pass and are equal. Submitting, by the button or
 * by the keyboard's Done action while the button is enabled, builds RegistrationDetails from the
 * provisioned user details and the typed password, then passes them to
 * registration.registerUserLegacy.
 */
package com.selrofen.enterprise.registration.pro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenServerConfiguration
import com.lanbetro.registration.RegistrationDetails
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.BaseRegistrationFragment
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import java.util.regex.Pattern

class PasswordSelectFragment : BaseRegistrationFragment() {

    companion object {

        /**
         * @return A new instance of fragment [PasswordSelectFragment].
         */
        fun newInstance() = PasswordSelectFragment()
    }

    /**
     * Read when the fragment instance is constructed. The rule counts used in
     * showPasswordRequirements and the regex below both come from this one object.
     */
    private val config: SelrofenServerConfiguration = SelrofenCore.getDeviceConfig()

    /**
     * Compiled once per fragment instance. validateInputs uses matches(), so the whole password
     * must fit the pattern, not just part of it.
     */
    private val passwordRegex: Pattern = Pattern.compile(config.passwordRegex)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_registration_password_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both fields revalidate after every change, so the check marks, the requirements text and
        // the submit button always reflect the current text.
        requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput)
            .addTextChangedListener(
                KTextWatcher().apply {
                    afterTextChanged {
                        validateInputs()
                    }
                }
            )

        requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput)
            .addTextChangedListener(
                KTextWatcher().apply {
                    afterTextChanged {
                        validateInputs()
                    }
                }
            )

        // Done on the confirm field acts as a submit only while the button is enabled. Returning
        // true consumes the action; returning false leaves it to the default keyboard handling.
        requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<Button>(
                        R.id.submitButton
                    ).isEnabled
                ) {
                    requireView().findViewById<Button>(R.id.submitButton).performClick()
                    true
                } else {
                    false
                }
            }

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            handleSubmitClicked()
        }

        // Runs once before any typing, so the button, the marks and the requirements start out
        // matching whatever text the fields already hold.
        validateInputs()
    }

    override fun handleFragmentBackButtonClicked() {
        router.reset()
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        // Setting null empties the error text; validateInputs calls this first on every pass.
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    private fun validateInputs() {
        clearError()

        val password = requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).text.toString()
        val passwordValid: Boolean = passwordRegex.matcher(password).matches()

        // Passing drawables puts a tinted check mark at the end of the field, and passing zero ids
        // removes all compound drawables.
        if (passwordValid) {
            requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ViewUtil.getDrawable(requireContext(), R.drawable.ic_check_mark, R.color.registration_s1),
                    null
                )
        } else if (!passwordValid) {
            requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        showPasswordRequirements(passwordValid)

        val confirmPassword = requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput).text.toString()
        // The confirmation counts only if the first password passes the regex, the confirm text
        // passes validatePassword, and both strings are equal. For example, "Abc123!" against
        // "Abc123!" passes, while "Abc123!" against "Abc124!" fails.
        val confirmPasswordValid = passwordValid && validatePassword(confirmPassword) && (password == confirmPassword)

        if (confirmPasswordValid) {
            requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ViewUtil.getDrawable(requireContext(), R.drawable.ic_check_mark, R.color.registration_s1),
                    null
                )
        } else if (!confirmPasswordValid) {
            requireView().findViewById<AppCompatEditText>(R.id.confirmPasswordInput)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // confirmPasswordValid already includes passwordValid, so this is true exactly when the
        // confirmation is valid.
        requireView().findViewById<Button>(R.id.submitButton).isEnabled = passwordValid && confirmPasswordValid
    }

    /**
     * The requirements text is shown only while the chosen password fails the regex, and hidden as
     * soon as it matches.
     */
    private fun showPasswordRequirements(newValid: Boolean) {
        val visible = !newValid

        if (visible) {
            // Starts with the length phrase. Each character class with a required count above zero
            // ends the previous line with a comma, starts a new line indented by two spaces, and
            // adds 's' when the count exceeds 1; a period closes the text. With uppercase 2,
            // numbers 1 and the other counts 0, the result is three lines: length, then uppercase
            // with 's', then numbers ending in '.'.
            val text = buildString {
                append(context?.getString(R.string.password_requirements_length, config.passwordMinLength))

                if (config.passwordUppercase > 0) {
                    appendLine(',')
                    append("  ")
                    append(context?.getString(R.string.password_requirements_uppercase, config.passwordUppercase))

                    if (config.passwordUppercase > 1) {
                        append('s')
                    }
                }

                if (config.passwordLowercase > 0) {
                    appendLine(',')
                    append("  ")
                    append(context?.getString(R.string.password_requirements_lowercase, config.passwordLowercase))

                    if (config.passwordLowercase > 1) {
                        append('s')
                    }
                }

                if (config.passwordNumbers > 0) {
                    appendLine(',')
                    append("  ")
                    append(context?.getString(R.string.password_requirements_numbers, config.passwordNumbers))

                    if (config.passwordNumbers > 1) {
                        append('s')
                    }
                }

                if (config.passwordSymbols > 0) {
                    appendLine(',')
                    append("  ")
                    append(context?.getString(R.string.password_requirements_symbols, config.passwordSymbols))

                    if (config.passwordSymbols > 1) {
                        append('s')
                    }
                }

                append('.')
            }

            requireView().findViewById<TextView>(R.id.password_requirements).text = text
            requireView().findViewById<TextView>(R.id.password_requirements).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.password_requirements).visibility = View.GONE
        }
    }

    /**
     * Only the first field is read; equality with the confirmation is guaranteed only because this
     * runs from the submit button, which validateInputs enables only when both fields are equal.
     */
    private fun handleSubmitClicked() {
        // The username is the provisioned username when SelrofenCore.isEnterprise() is true and
        // the email otherwise. The on-prem flag follows whether the device config exists, and
        // reKey carries the forgot-password flag.
        val user = RegistrationDetails.Builder()
            .setNewUser(true)
            .setOnPrem(SelrofenCore.getDeviceConfig().exists())
            .setUsername(if (SelrofenCore.isEnterprise()) registration.provisionUserDetails.username else registration.provisionUserDetails.email)
            .setPassword(requireView().findViewById<AppCompatEditText>(R.id.choosePasswordInput).text.toString())
            .setTransactionID(registration.provisionUserDetails.transactionId)
            .setReKey(registration.provisionUserDetails.isForgotPassword)
            .setChallenge(registration.provisionUserDetails.challenge)
            .useDebugTag(false)
            .build()

        registration.registerUserLegacy(user)
    }
}
