/*
 * Runs the single sign-on registration step. The user enters a company ID, and the sign-in button
 * asks ssoManager to retrieve the network configuration. Results come back through a subscription
 * that is opened in onStart and disposed in onStop, so they reach handleSSOResult only while the
 * fragment is started. handleSSOResult either launches a browser authorization intent, whose
 * result returns through onActivityResult to ssoManager.processLoginResults, or it checks the ID
 * token against the provisioned user and provisions the SSO user. The provisioning response then
 * leads to an account reset, an email check dialog, a master key export, the listener, or an
 * add-device explanation.
 */
package com.selrofen.enterprise.registration.sso

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.lanbetro.SelrofenCore
import com.lanbetro.config.UsernameMode
import com.lanbetro.selrofen.SelrofenAPICode
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.BaseRegistrationFragment
import com.selrofen.enterprise.registration.dialog.CompanyIDHelpDialog
import com.selrofen.enterprise.registration.refactor.ui.CheckEmailDialog
import com.selrofen.enterprise.util.BrowserInfo
import com.selrofen.enterprise.util.BrowserInfoListAdapter
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.networking.SelrofenAPIException
import com.selrofen.networking.model.IsEmailVerifiedRequest
import com.selrofen.networking.model.ProvisionSSOUserResponse
import com.selrofen.registration.oidc.OIDCResult
import com.selrofen.util.logNetworkError
import com.selrofen.utils.Base64Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import net.openid.appauth.browser.BrowserSelector
import org.json.JSONObject
import timber.log.Timber

/**
 * The hosting context must implement Listener, or onAttach throws. The class also implements
 * CheckEmailDialog.Callback so the email dialog it shows as a child can report back here.
 */
class SSOLoginFragment : BaseRegistrationFragment(), CheckEmailDialog.Callback {

    /**
     * Assigned in onAttach; as a lateinit, any access before attach throws.
     */
    private lateinit var listener: Listener
    /**
     * Created in onStart and disposed in onStop, so SSO results emitted while the fragment is
     * stopped are not handled here.
     */
    private var ssoSubscriber: Disposable? = null
    /**
     * Set only while migrating in onViewCreated. onStart consumes it once, and only on
     * non-enterprise builds, clearing it before the click so a later start does not submit again.
     */
    private var autoSubmit = false

    interface Listener {
        fun onExportRecoveryKeyContinueClicked()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_registration_login_sso, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On enterprise builds whose existing device config has OIDC enabled, the company ID is
        // filled from the config and locked against editing.
        if (BuildUtils.isEnterpriseBuild()) {
            val deviceConfig = SelrofenCore.getDeviceConfig()
            if (deviceConfig.exists()) {
                if (deviceConfig.isOIDCEnabled) {
                    Timber.d("Setting default companyID: %s", deviceConfig.oidcNetworkIdentifier)
                    requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setText(deviceConfig.oidcNetworkIdentifier)
                    requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).isEnabled = false
                }
            }
        }

        // Every edit revalidates, and validation also clears any error text on screen.
        requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).addTextChangedListener(KTextWatcher().apply { afterTextChanged { validateInput() } })
        // The Done key submits only when the sign-in button is enabled, and returning true
        // consumes the action. In every other case false lets the default editor handling run.
        requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setOnEditorActionListener{ _, actionID, _ ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                if (requireView().findViewById<Button>(R.id.signInButton).isEnabled) {
                    requireView().findViewById<Button>(R.id.signInButton).performClick()

                    return@setOnEditorActionListener true
                }
            }
            false
        }

        requireView().findViewById<ImageView>(R.id.helpButton).setOnClickListener { handleHelpButtonClicked() }
        requireView().findViewById<Button>(R.id.signInButton).setOnClickListener { handleSignInButtonClicked() }

        // The safe call skips this setup when the layout has no reset button. INVISIBLE hides the
        // button but keeps its space in the layout.
        requireView().findViewById<TextView>(R.id.resetButton)?.apply {
            visibility = if (BuildUtils.isEnterpriseBuild()) {
                // Only show the reset button on Enterprise builds
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            setOnClickListener { handleResetAppClicked() }
        }

        // Sets the initial button state. The setText calls above and below also fire the watcher,
        // so validation reruns after each prefill.
        validateInput()

        // Runs after the enterprise block, so during migration the stored company ID replaces any
        // OIDC default and arms the auto-submit used in onStart.
        if (registration.registrationData.isMigrating) {
            Timber.d("Setting default companyID: %s", registration.registrationData.companyID)
            requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setText(registration.registrationData.companyID)
            requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).isEnabled = false
            autoSubmit = true
        }
    }

    /**
     * Only REQUEST_SSO_LOGIN is handled here, and resultCode is not checked. Any non-null data
     * goes to ssoManager, which reports back through the subscription made in onStart.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SSO_LOGIN -> {
                if (data == null) {
                    Timber.e("Activity result provided no data!")
                    return
                }

                registration.ssoManager.processLoginResults(data)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onStart() {
        super.onStart()

        // Work is subscribed on the IO scheduler and observed on the main thread, so both handlers
        // can touch views.
        ssoSubscriber = registration.ssoManager
            .subscribe()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleSSOResult(it) }, { handleSSOError(it) })

        // performClick runs only if the button is enabled, which means the company ID field is
        // non-empty.
        if (!BuildUtils.isEnterpriseBuild()) {
            if (autoSubmit) {
                autoSubmit = false
                if (requireView().findViewById<Button>(R.id.signInButton).isEnabled) {
                    requireView().findViewById<Button>(R.id.signInButton).performClick()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        ssoSubscriber?.dispose()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is Listener) {
            listener = context
        } else {
            throw IllegalStateException("Parent Context must implement Listener")
        }
    }

    /**
     * Errors appear inline in errorText and are cleared by clearError, which validation calls on
     * every edit.
     */
    override fun showError(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    /** Allow button press only if inputs appear valid */
    private fun validateInput() {
        clearError()

        // Despite its name, this flag is true when the field is empty. Example: an empty field
        // gives true, which disables the button and removes the drawables.
        val companyIDInput = requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).text.isNullOrEmpty()
        requireView().findViewById<Button>(R.id.signInButton).isEnabled = !companyIDInput

        if (!companyIDInput) {
            // A non-empty ID shows the checkmark as the end drawable. Passing 0 resource IDs in
            // the other branch removes all four drawables.
            requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                validCheckmark,
                null
            )
        } else if (companyIDInput) {
            requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }
    }

    private fun handleHelpButtonClicked() {
        Timber.i("Help button clicked")

        CompanyIDHelpDialog.newInstance().show(
            childFragmentManager,
            CompanyIDHelpDialog::class.simpleName
        )
    }

    /**
     * The progress dialog stays up until handleSSOResult or handleSSOError dismisses it. The
     * outcome arrives through the ssoManager subscription, not as a return value.
     */
    private fun handleSignInButtonClicked() {
        Timber.i("Sign in button clicked")
        dismissKeyboard()

        showProgressDialog()

        val companyID = requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).text.toString()
        val redirectURI = SelrofenEnterpriseUtil.generateSSOAppRedirectURI()

        registration.ssoManager.retrieveNetworkConfiguration(companyID, redirectURI)
    }

    @Suppress("ComplexMethod")
    @SuppressLint("CheckResult")
    private fun handleSSOResult(oidcResult: OIDCResult) {
        Timber.d("Received SSO result: %s", oidcResult)

        // Failure cases are checked in order: a validation error shows the invalid company ID
        // message, and registration in another network shows a dialog whose OK resets the router.
        // Otherwise the result's own errorMessage is used, or else a generic message.
        if (!oidcResult.success) {
            dismissProgressDialog()

            when {
                oidcResult.apiCode?.value == SelrofenAPICode.VALIDATION_ERROR -> {
                    val message = getString(R.string.error_invalid_company_id)
                    showError(message)
                }
                oidcResult.apiCode?.value == SelrofenAPICode.USER_REGISTERED_IN_OTHER_NETWORK -> {
                    showAlertDialog(
                        getString(R.string.dialog_title_error),
                        oidcResult.apiCode!!.toString(context),
                        true,
                        getString(R.string.dialog_button_ok),
                        DialogInterface.OnClickListener { _, _ ->
                            router.reset()
                        }
                    )
                }
                oidcResult.errorMessage != null -> {
                    showError(oidcResult.errorMessage!!)
                }
                else -> {
                    val message = getString(R.string.error_generic)
                    showError(message)
                }
            }

            return
        }

        // Store all tokens in the registration data
        registration.registrationData.apply {
            oidcResult.accessToken?.let { ssoAccessToken = it }
            oidcResult.refreshToken?.let { ssoRefreshToken = it }
            oidcResult.idToken?.let { ssoIDToken = it }
        }

        // A non-null authIntent means browser authorization is still needed. It takes precedence
        // over any access token in the same result.
        if (oidcResult.authIntent != null) {
            // Browsers that use a custom tab are filtered out. Only two or more remaining browsers
            // trigger the picker; with one or none, the intent is launched without setting a
            // package.
            val browserList = BrowserSelector.getAllBrowsers(context!!).filterNot { browser ->
                browser.useCustomTab
            }

            if (browserList.size > 1) {
                Timber.i("Prompting user which browser to use for SSO login")

                // The progress dialog is hidden while the picker is open and shown again after a
                // choice is made.
                dismissProgressDialog()

                val packageManager = context!!.packageManager
                val browserInfoList = ArrayList<BrowserInfo>(browserList.size)
                browserList.forEach { browserDescriptor ->
                    val applicationInfo = packageManager.getApplicationInfo(browserDescriptor.packageName, 0)
                    val label = packageManager.getApplicationLabel(applicationInfo)
                    val icon = packageManager.getApplicationIcon(browserDescriptor.packageName)
                    val browserInfo = BrowserInfo(label, icon, browserDescriptor.packageName)
                    browserInfoList.add(browserInfo)
                }

                AlertDialog.Builder(context!!)
                    .setTitle(getString(R.string.dialog_title_select_browser))
                    .setAdapter(BrowserInfoListAdapter(context!!, browserInfoList)) { dialogInterface, i ->
                        dialogInterface.dismiss()

                        val packageName = browserInfoList[i].packageName
                        Timber.i("Redirecting to authentication screen using %s", packageName)

                        // The chosen package is set on both the outer intent and the nested
                        // "authIntent" extra, so the selected browser handles the request.
                        oidcResult.authIntent!!.setPackage(packageName)
                        oidcResult.authIntent!!.getParcelableExtra<Intent>("authIntent")?.setPackage(packageName)
                        startActivityForResult(oidcResult.authIntent, REQUEST_SSO_LOGIN)

                        // Show the progress dialog
                        showProgressDialog()
                    }
                    .show()

            } else {
                Timber.i("Redirecting to authentication screen")

                startActivityForResult(oidcResult.authIntent, REQUEST_SSO_LOGIN)
            }
        } else if (!oidcResult.accessToken.isNullOrEmpty()) {
            // On a username-mode enterprise server, the provisioned username is compared;
            // otherwise the provisioned email is compared.
            val isUsernameServer = SelrofenCore.isEnterprise() && SelrofenCore.getDeviceConfig().usernameMode == UsernameMode.USERNAME
            val accessUsername = if (isUsernameServer) registration.provisionUserDetails.username else registration.provisionUserDetails.email
            // The match check runs only when both values are present. If decoding finds no field,
            // the check is skipped and provisioning proceeds.
            if (!accessUsername.isNullOrEmpty() && !oidcResult.idToken.isNullOrEmpty()) {
                // Verify username/email matches entitled user
                decodeEmailFromIDToken(oidcResult.idToken, oidcResult.usernameField)?.also { idTokenUsername ->
                    val isMatching = if (!isUsernameServer && accessUsername.contains("@")) {
                        idTokenUsername.equals(accessUsername, true)
                    } else {
                        idTokenUsername.substringBefore("@").equals(accessUsername, true)
                    }

                    if (!isMatching) {
                        dismissProgressDialog()

                        val appName = getString(R.string.app_name)
                        val showEmail = !isUsernameServer && accessUsername.contains("@")
                        val username = if (showEmail) idTokenUsername else idTokenUsername.substringBefore("@")
                        // The message shows the token identity the way it was compared, next to
                        // the provisioned email.
                        val message = getString(R.string.error_sso_email_not_provisioned, username, appName, registration.provisionUserDetails.email)
                        showError(message)

                        return
                    }
                }
            }

            Timber.i("Provisioning SSO user")

            // The company ID is read from the field again and saved before provisioning.
            val companyID = requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).text.toString()
            registration.registrationData.companyID = companyID

            // The response goes to handleProvisionSSOResponse, and failures share handleSSOError
            // with the SSO stream.
            registration.registrationManager
                .provisionSSOUser(
                    companyID,
                    oidcResult.accessToken!!,
                    oidcResult.refreshToken,
                    oidcResult.idToken
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { handleProvisionSSOResponse(it) },
                    { handleSSOError(it) }
                )
        }
    }

    private fun handleProvisionSSOResponse(response: ProvisionSSOUserResponse) {
        Timber.i("Received provisioning response")

        dismissProgressDialog()

        registration.registrationData.let { registrationData ->
            registrationData.username = response.username
            // transactionID and recoveryData keep their previous values when the response has
            // none, while username and showMasterRecoveryKey are always overwritten.
            registrationData.transactionID = response.transactionID ?: registrationData.transactionID
            registrationData.recoveryData = response.recoveryData ?: registrationData.recoveryData
            registrationData.showMasterRecoveryKey = response.showMasterRecoveryKey
        }

        // Initialize the registration context
        if (!registration.registrationManager.initialize(response.username)) {
            Timber.e("Unable to initialize registration context")

            val message = getString(R.string.event_string_an_unknown_error_occurred)
            showError(message)

            return
        }

        // Checked after initialization, so migrating devices still get a registration context
        // before the reset.
        if (registration.registrationData.isMigrating) {
            // Migrating devices skip recovery keys and email confirmation and simply reset
            registration.resetAccount()
            return
        }

        // No recovery data means a new user. The branches are checked in order: a sent email opens
        // the check dialog, then a master key export if requested, and otherwise the listener
        // continues.
        if (response.recoveryData == null) {
            Timber.i("Provisioning new SSO user")

            if (response.emailSent) {
                // Ask the user to check the verification email
                CheckEmailDialog
                    .create(CheckEmailDialog.Mode.SSO, response.username)
                    .show(childFragmentManager, null)
            } else if (response.showMasterRecoveryKey) {
                val masterRecoveryKey = registration.registrationManager.generateRecoveryKey()
                router.routeToExportMasterKey(masterRecoveryKey)
            } else {
                listener.onExportRecoveryKeyContinueClicked()
            }
        } else {
            Timber.i("Provisioning new SSO device")

            // An existing user on a new device; transactionID!! throws if the response has none.
            router.routeToAddNewDeviceExplanation(response.transactionID!!, response.username)
        }
    }

    private fun handleSSOError(throwable: Throwable) {
        Timber.e("Received an exception from the SSO manager")
        Timber.e(throwable)

        dismissProgressDialog()

        // API exceptions are mapped to a message through their code, and any other throwable gets
        // the unknown-error text.
        if (throwable is SelrofenAPIException) {
            val message = SelrofenAPICode(throwable.apiCode).toString(context)
            showError(message)
        } else {
            val message = getString(R.string.event_string_an_unknown_error_occurred)
            showError(message)
        }
    }

    /**
     * Treats the token as dot-separated segments and reads the second one. Example: "h.p.s" splits
     * into three parts, and "p" is decoded with Base64Utils, read as a UTF-8 string, parsed as
     * JSON and searched for fieldName.
     */
    private fun decodeEmailFromIDToken(idToken: String?, fieldName: String): String? {
        idToken ?: return null

        val tokens = idToken.split('.')
        if (tokens.size < 2) {
            // Nothing to parse
            return null
        }

        val decoded = Base64Utils.fromBase64(tokens[1])
        val jsonString = String(decoded)
        Timber.d("Decoded json: %s", jsonString)

        val json = JSONObject(jsonString)
        // A missing field gives null, which makes the caller skip the identity check.
        return if (json.has(fieldName)) json.getString(fieldName) else null
    }

    //CheckEmailDialog.Callback methods
    @SuppressLint("CheckResult")
    override fun checkIfEmailValidated(mode: CheckEmailDialog.Mode) {
        // Only the SSO mode is handled, and the transaction ID stored from the provisioning
        // response is required.
        if (mode != CheckEmailDialog.Mode.SSO) {
            return
        }
        val transactionID = registration.registrationData.transactionID
        if (transactionID == null) {
            Timber.e("Skipping email check because transactionId is empty")
            return
        }
        val isEmailVerifiedRequest = IsEmailVerifiedRequest(
            transactionID,
            registration.registrationData.username
        )

        // Progress shows on subscribe and is dismissed on success or error. If the check succeeds,
        // routing follows showMasterRecoveryKey as stored from the provisioning response.
        App.appContext.networkClient.selrofenRestAPI.isEmailVerified(isEmailVerifiedRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                Timber.d("Checking if email verified response: $it")
                showProgressDialog()
            }
            .doOnSuccess { dismissProgressDialog() }
            .doOnError { dismissProgressDialog() }
            .subscribe(
                {
                    Timber.d("Received email verification response: $it")
                    dismissProgressDialog()
                    // A false success flag does nothing here, so the check can be made again.
                    if (it.success) {
                        if (registration.registrationData.showMasterRecoveryKey) {
                            val masterRecoveryKey = registration.registrationManager.generateRecoveryKey()
                            router.routeToExportMasterKey(masterRecoveryKey)
                        } else {
                            listener.onExportRecoveryKeyContinueClicked()
                        }
                    }
                },
                {
                    logNetworkError(it)
                    // Only REGISTRATION_TIMED_OUT shows a toast and resets the router; other
                    // errors are only logged.
                    if (it is SelrofenAPIException) {
                        if (it.apiCode == SelrofenAPICode.REGISTRATION_TIMED_OUT) {
                            showToast(SelrofenAPICode(it).toString(context))
                            router.reset()
                        }
                    }
                }
            )
    }

    /**
     * Manual code entry does nothing in this fragment.
     */
    override fun onEnterCodeManuallyClicked() {}

    companion object {
        /**
         * The request code used for the browser authorization launch and matched in
         * onActivityResult.
         */
        const val REQUEST_SSO_LOGIN = 1000
    }
}
