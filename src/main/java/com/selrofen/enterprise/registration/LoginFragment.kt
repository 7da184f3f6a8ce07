package com.selrofen.enterprise.registration

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.lanbetro.SelrofenCore
import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.selrofen.SelrofenAPICode
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.ServerConnectionActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.KTextWatcher
import java.util.Locale
import timber.log.Timber

/**
 * Password sign-in of the registration flow.
 *
 * Enterprise: the username and the password handed out by the administrator are sent as the
 * on-premise provisioning step. A provisioned user goes on to choose a password
 * (routeToNextProvisionStep); a username that is already registered (USERNAME_TAKEN) adds this
 * device to the existing account with the password. Other builds add the device to the existing
 * account directly.
 */
class LoginFragment : BaseRegistrationFragment() {

    companion object {

        /**
         * @return A new instance of fragment [LoginFragment].
         */
        fun newInstance() = LoginFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = if (BuildUtils.isEnterpriseBuild()) {
            R.layout.fragment_registration_login_ent
        } else {
            R.layout.fragment_registration_login_me
        }
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A username known from an earlier step (e.g. a migrating user) is filled in.
        val knownUsername = registration.provisionUserDetails.username
        if (!knownUsername.isNullOrEmpty()) {
            requireView().findViewById<AppCompatEditText>(R.id.usernameInput).setText(knownUsername)
        }

        requireView().findViewById<AppCompatEditText>(R.id.usernameInput)
            .addTextChangedListener(KTextWatcher().apply { afterTextChanged { validateInput() } })
        requireView().findViewById<AppCompatEditText>(R.id.passwordInput)
            .addTextChangedListener(KTextWatcher().apply { afterTextChanged { validateInput() } })

        // Keyboard Done only submits while the button is enabled.
        requireView().findViewById<AppCompatEditText>(R.id.passwordInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && requireView().findViewById<Button>(R.id.signInButton).isEnabled) {
                requireView().findViewById<Button>(R.id.signInButton).performClick()
                true
            } else {
                false
            }
        }

        requireView().findViewById<Button>(R.id.signInButton).setOnClickListener { handleSignInClicked() }
        requireView().findViewById<TextView>(R.id.forgotPasswordButton).setOnClickListener { handleForgotPasswordClicked() }

        // The enterprise layout has the reset and network settings buttons; the messenger one not.
        requireView().findViewById<TextView>(R.id.resetButton)?.setOnClickListener { handleResetAppClicked() }
        requireView().findViewById<ImageView>(R.id.networkSettingsButton)?.setOnClickListener {
            startActivity(Intent(requireContext(), ServerConnectionActivity::class.java))
        }

        validateInput()
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    private fun validateInput() {
        clearError()
        val username = requireView().findViewById<AppCompatEditText>(R.id.usernameInput).text.toString().trim()
        val password = requireView().findViewById<AppCompatEditText>(R.id.passwordInput).text.toString()
        requireView().findViewById<Button>(R.id.signInButton).isEnabled = username.isNotEmpty() && validatePassword(password)
    }

    private fun handleSignInClicked() {
        clearError()
        dismissKeyboard()

        val username = requireView().findViewById<AppCompatEditText>(R.id.usernameInput).text.toString()
            .trim().lowercase(Locale.ENGLISH)
        val password = requireView().findViewById<AppCompatEditText>(R.id.passwordInput).text.toString()

        registration.registrationData.username = username
        registration.registrationData.password = password

        if (BuildUtils.isEnterpriseBuild()) {
            val deviceConfig = SelrofenCore.getDeviceConfig()
            val details = ProvisionUserDetails.Builder()
                .setCurrentStep(ProvisionUserDetails.PROVISION_STEP_ON_PREM)
                .setUsername(username)
                .setInitialPassword(password)
                .setRegistrationToken(if (deviceConfig.exists()) deviceConfig.registrationToken ?: "" else "")
                .build()
            // Kept by the host, which fills in the transaction, salt and challenge from the answer.
            registration.provisionUserDetails = details
            registration.provisionUserLegacy(details)
        } else {
            registerExistingAccount(username, password, true)
        }
    }

    /**
     * Adds this device to an existing account; the host logs in once it is registered.
     */
    private fun registerExistingAccount(username: String, password: String, showProgress: Boolean) {
        val details = RegistrationDetails.Builder()
            .setUsername(username)
            .setPassword(password)
            .setSync(true)
            .setOnPrem(SelrofenCore.getDeviceConfig().exists())
            .useDebugTag(false)
            .build()
        registration.registerUserLegacy(details, showProgress)
    }

    override fun handleProvisionUserLegacyResponse(event: ProvisionUserService.Event) {
        if (event.success) {
            dismissProgressDialog()
            routeToNextProvisionStep(event.response?.next_step)
        } else if (event.apiCode?.value == SelrofenAPICode.USERNAME_TAKEN && BuildUtils.isEnterpriseBuild()) {
            // The account exists already: this is a new device of it. The host left its progress
            // dialog up for this case.
            Timber.i("User is already registered, adding this device to the account")
            registerExistingAccount(registration.registrationData.username, registration.registrationData.password, false)
        }
    }
}
