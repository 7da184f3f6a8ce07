/*
 * Runs the registration, add-device, account-reset and login flows as the host activity that the
 * registration fragments and dialog call back into. An incoming intent carries a mode extra that
 * selects regular start, a config-file load or a deep-link config load. Shared flow state lives in
 * registrationData and provisionUserDetails; fragments fill these in and the response handlers
 * read and update them. The managers come from registrationContext, which is carried across
 * configuration changes. Each server call runs on the io scheduler and is handled on the main
 * thread, and results that arrive while the activity is not started wait in resumeCallback until
 * onResume.
 */
package com.selrofen.enterprise.registration

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle

import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenCryptoIface
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.registration.dialog.ForgotPasswordConfirmationDialog
import com.selrofen.enterprise.registration.di.RegistrationContext
import com.selrofen.enterprise.registration.di.RegistrationModule
import com.selrofen.enterprise.registration.onboarding.ContactFinderFragment
import com.selrofen.enterprise.registration.refactor.pro.ProRegistrationActivity
import com.selrofen.enterprise.registration.refactor.ui.sso.ExportMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.InputMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.RegisterDeviceFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.ScanMasterKeyFragment
import com.selrofen.enterprise.registration.router.RegistrationRoutingActivity
import com.selrofen.enterprise.registration.sso.SSOLoginFragment
import com.selrofen.enterprise.util.AppResetReason
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.networking.requests.ConnectedEvent
import com.selrofen.networking.requests.FinishedSyncingEvent
import com.selrofen.networking.requests.ReceiveDeviceDataEvent
import com.selrofen.networking.requests.ReceiveNewDeviceService
import com.selrofen.networking.requests.RootKeysDataEvent
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.LoginManager
import com.selrofen.registration.LoginResult
import com.selrofen.registration.RegistrationManager
import com.selrofen.registration.RegistrationResult
import com.selrofen.registration.model.ProvisionUserResponse
import com.selrofen.registration.oidc.SelrofenOIDCProvider
import com.selrofen.util.logNetworkError
import com.selrofen.utils.Base32Utils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jetbrains.anko.startActivity

import timber.log.Timber

/**
 * Implements the listener and callback interfaces of the contact finder, master-key, SSO,
 * register-device and forgot-password screens, so those screens drive navigation and server calls
 * through this activity instead of calling the managers themselves.
 */
class RegistrationActivity : RegistrationRoutingActivity(),
    Registration,
    ContactFinderFragment.Listener,
    ScanMasterKeyFragment.Callback,
    InputMasterKeyFragment.Callback,
    ExportMasterKeyFragment.Callback,
    SSOLoginFragment.Listener,
    RegisterDeviceFragment.RegistrationHelper,
    ForgotPasswordConfirmationDialog.Listener {

    /**
     * The extra keys below are private, so only these factory methods build intents with a mode
     * that handleIntent acts on.
     */
    companion object {
        @JvmStatic
        fun getIntent(context: Context) : Intent {
            // With CLEAR_TOP and SINGLE_TOP, an instance already at the top receives the intent in
            // onNewIntent instead of being recreated. The REGULAR_MODE extra makes handleIntent
            // ignore the intent.
            return Intent(context, RegistrationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_ENTERPRISE_MODE, MODE.REGULAR_MODE.name)
            }
        }

        @JvmStatic
        fun getIntentForEnterpriseConfig(context: Context, fileName: String, config: ByteArray) : Intent {
            // Starts from getIntent but assigns flags outright rather than or-ing them, so the
            // result is exactly this set. NEW_TASK lets the intent be started from a non-activity
            // context.
            return RegistrationActivity.getIntent(context).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Overwrites the REGULAR_MODE value that getIntent stored under the same key.
                putExtra(EXTRA_ENTERPRISE_MODE, MODE.FILE_MODE.name)
                putExtra(EXTRA_ENTERPRISE_CONFIG_FILENAME, fileName)
                putExtra(EXTRA_ENTERPRISE_CONFIG, config)
            }
        }

        @JvmStatic
        fun getIntentForEnterpriseDeepLinkConfig(context: Context,
                                                 host: String,
                                                 token: String,
                                                 certs: Array<String>,
                                                 path : String) : Intent {
            // Same flag set as the config-file intent. The certs array is read back with
            // getStringArrayExtra in parseIntentForEnterpriseDLC.
            return RegistrationActivity.getIntent(context).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                // Overwrites the REGULAR_MODE value from getIntent, so handleIntent routes this
                // intent to parseIntentForEnterpriseDLC.
                putExtra(EXTRA_ENTERPRISE_MODE, MODE.DLC_MODE.name)
                putExtra(EXTRA_ENTERPRISE_DLC_SERVICE_HOST, host)
                putExtra(EXTRA_ENTERPRISE_DLC_TOKEN, token)
                putExtra(EXTRA_ENTERPRISE_DLC_CERTS, certs)
                putExtra(EXTRA_ENTERPRISE_DLC_PATH, path)
            }
        }
        private const val EXTRA_ENTERPRISE_MODE = "enterpriseMode"
        private const val EXTRA_ENTERPRISE_DLC_SERVICE_HOST = "enterpriseDLCHost"
        private const val EXTRA_ENTERPRISE_DLC_TOKEN = "enterpriseDLCGroupID"
        private const val EXTRA_ENTERPRISE_CONFIG_FILENAME = "enterpriseConfigFileName"
        private const val EXTRA_ENTERPRISE_CONFIG = "enterpriseConfig"
        private const val EXTRA_ENTERPRISE_DLC_CERTS = "enterpriseDLCCert"
        private const val EXTRA_ENTERPRISE_DLC_PATH = "enterpriseDLCPath"


        /**
         * Bundle key under which saveState stores provisionUserDetails and restoreState reads it
         * back.
         */
        private const val INSTANCE_PROVISION_DETAILS = "provisionDetails"

        /**
         * Modes travel in the intent as the constant's name and are turned back with valueOf in
         * handleIntent, so a name that matches no constant makes valueOf throw
         * IllegalArgumentException.
         */
        private enum class MODE {
            REGULAR_MODE,
            FILE_MODE,
            DLC_MODE,
        }
    }


    /**
     * After a configuration change, reuses the object returned by
     * onRetainCustomNonConfigurationInstance. Otherwise it builds a new one from App.appContext
     * combined with RegistrationModule.create. All the lazy managers below read from it, so the
     * first access to any of them creates it.
     */
    private val registrationContext: RegistrationContext by lazy {
        (lastCustomNonConfigurationInstance as? RegistrationContext)
            ?: App.appContext + RegistrationModule.create(App.appContext)
    }

    /**
     * Starts as an empty builder result. handleProvisionUserLegacyResponse replaces it on success,
     * and restoreState replaces it from the saved bundle.
     */
    override var provisionUserDetails: ProvisionUserDetails = ProvisionUserDetails.Builder().build()

    /**
     * Declared val, so fragments and handlers share one object and change its fields rather than
     * replacing it.
     */
    override val registrationData: BaseRegistrationFragment.RegistrationData = BaseRegistrationFragment.RegistrationData()

    override val ssoManager: SelrofenOIDCProvider by lazy { registrationContext.ssoManager }

    override val registrationManager: RegistrationManager by lazy { registrationContext.registrationManager }

    override val receiveNewDeviceService: ReceiveNewDeviceService by lazy { registrationContext.receiveDeviceService }

    /**
     * Used only by login; the other managers are exposed through overrides for the fragments.
     */
    private val loginManager: LoginManager by lazy { registrationContext.loginManager }

    /**
     * Holds the running receive-new-device subscription so stopListeningForNewDeviceData can
     * dispose it. Each beginListeningForNewDeviceData call overwrites it.
     */
    private var receiveDeviceDisposable: Disposable? = null
    /**
     * Holds at most one parked result handler. A later deferral replaces an earlier one, and
     * onResume runs and clears it.
     */
    private var resumeCallback: (() -> Unit)? = null

    /*
     ****************************************************************************
     * Lifecycle
     ****************************************************************************
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_routing)

        // Pro builds leave for ProRegistrationActivity. Enterprise builds stay but swap in their
        // own logo. Other builds keep the layout as is.
        when {
            BuildUtils.isProBuild() -> {
                // Pro builds register through their own activity, carrying over this intent's extras
                val intent = ProRegistrationActivity.intentForRegistration(this).apply {
                    this@RegistrationActivity.intent?.extras?.let(::putExtras)
                }
                startActivity(intent)
                // Finishing and returning here skips the initialization check and intent handling
                // below, so this instance never acts on the intent itself.
                finish()
                return
            }
            BuildUtils.isEnterpriseBuild() -> {
                findViewById<ImageView>(R.id.logo).setImageResource(R.drawable.ic_logo)
            }
        }

        // When the app is not initialized yet, the activity stays on screen but neither reset nor
        // intent routing runs for this creation.
        if (!(application as App).isInitialized) {
            Timber.i("Ignoring activity onCreate because app is not initialized yet")
            return
        }

        // Only on a fresh start. A recreated activity gets its state through restoreState, so a
        // config-file or deep-link intent is not routed again on every rotation.
        if (savedInstanceState == null) {
            // reset runs before handleIntent, so the intent's routing is applied on top of the
            // starting state.
            reset()
            intent?.let(::handleIntent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return when {
            // Treats the toolbar home/up button exactly like the back button.
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unlike onCreate, this path calls handleIntent without reset first, so it routes on top of
     * whatever screen the flow is on.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            handleIntent(it)
        }

    }

    private fun handleIntent(intent: Intent) {
        Timber.i("Parsing new intent")

        // A missing mode extra falls back to REGULAR_MODE. For example, an intent from
        // getIntentForEnterpriseConfig carries "FILE_MODE" and goes to
        // parseIntentForEnterpriseConfig.
        when (intent.getStringExtra(EXTRA_ENTERPRISE_MODE)?.let { MODE.valueOf(it) } ?: MODE.REGULAR_MODE) {
            MODE.REGULAR_MODE -> {
                Timber.d("Ignoring intent")
            }
            MODE.FILE_MODE -> {
                parseIntentForEnterpriseConfig(intent)
            }
            MODE.DLC_MODE -> {
                parseIntentForEnterpriseDLC(intent)
            }

        }
    }

    /**
     * A bundle without the provision key yields a fresh empty ProvisionUserDetails instead of
     * null.
     */
    override fun restoreState(bundle: Bundle) {
        super.restoreState(bundle)
        provisionUserDetails = bundle.getParcelable(INSTANCE_PROVISION_DETAILS) ?: ProvisionUserDetails.Builder().build()
    }

    /**
     * Adds provisionUserDetails to the bundle built by the superclass, matching the key that
     * restoreState reads.
     */
    override fun saveState(): Bundle {
        return super.saveState().apply {
            putParcelable(INSTANCE_PROVISION_DETAILS, provisionUserDetails)
        }
    }

    /**
     * The returned object becomes lastCustomNonConfigurationInstance in the next instance, where
     * the lazy registrationContext picks it up so manager state survives rotation.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return registrationContext
    }

    /**
     * Sends the message to the first BaseRegistrationFragment in fragment-manager order so the
     * current screen can show it. Only when no such fragment exists does the superclass display
     * it.
     */
    override fun showError(errorMessage: String) {
        val fragment = supportFragmentManager.fragments.firstOrNull { it is BaseRegistrationFragment }
        if (fragment != null) {
            (fragment as BaseRegistrationFragment).handleError(errorMessage)
        } else {
            super.showError(errorMessage)
        }
    }

    private fun parseIntentForEnterpriseConfig(intent: Intent) {
        // Does nothing when the config bytes are absent. When only the filename is missing, it is
        // replaced by "Unknown file" and loading still goes ahead.
        intent.getByteArrayExtra(EXTRA_ENTERPRISE_CONFIG)?.let {
            val filename = intent.getStringExtra(EXTRA_ENTERPRISE_CONFIG_FILENAME) ?: "Unknown file"
            routeToEnterpriseLoadConfig(filename, it)
        }
    }

    private fun parseIntentForEnterpriseDLC(intent : Intent) {
        // Missing extras become empty strings or an empty array, so routeToEnterpriseLoadDLC runs
        // even when the intent carried none of these values.
        val serviceHost = intent.getStringExtra(EXTRA_ENTERPRISE_DLC_SERVICE_HOST) ?: ""
        val serviceToken = intent.getStringExtra(EXTRA_ENTERPRISE_DLC_TOKEN) ?: ""
        val certs = intent.getStringArrayExtra(EXTRA_ENTERPRISE_DLC_CERTS) ?: arrayOf()
        val path = intent.getStringExtra(EXTRA_ENTERPRISE_DLC_PATH) ?: ""
        routeToEnterpriseLoadDLC(serviceHost, serviceToken, certs, path)

    }

    private fun showMessengerMigrationDialog() {
        val listener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        val message = SpannableString(getString(R.string.dialog_message_me3_migration))
        // Linkify turns web URLs in the text into link spans. Those spans only react to taps once
        // the movement method below is set on the message view.
        Linkify.addLinks(message, Linkify.WEB_URLS)
        // The message view can only be found through the dialog after show() has built it, so the
        // movement method is set on the returned dialog.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_welcome)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_button_lets_do_this, listener)
            .show()
        // Make the links in the message clickable
        (dialog.findViewById<View>(android.R.id.message) as? TextView)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /*
    ****************************************************************************
    * Navigation
    ****************************************************************************
    */

    override fun onContactFinderContinueClicked() {
        // The contact finder is reached only after a successful login, so continuing goes straight
        // to the dashboard and closes registration.
        startActivity<DashboardListActivity>()
        finish()
    }

    override fun onRecoveryKeyScanned(recoveryKey: String) {
        // initialize checks the scanned key against the stored username and recovery data. On
        // success the device registers with a progress dialog; on failure nothing is registered
        // and an error dialog is shown.
        if ( registrationManager.initialize(registrationData.username, recoveryKey, registrationData.recoveryData) ) {
            registerDevice(true)
        } else {
            val title = getString(R.string.dialog_title_add_device_error)
            // format inserts the app name into the message's placeholder.
            val msg =  getString(R.string.dialog_message_add_device_error).format(getString(R.string.app_name))
            showAlertDialog(title, msg, true)
        }
    }

    override fun onResetAccountClicked() {
        resetAccount(true)
    }

    override fun onForgotPasswordConfirmationContinueClicked(forgotPasswordConfirmationDialog: ForgotPasswordConfirmationDialog) {
        // The dialog is dismissed before the app reset starts.
        forgotPasswordConfirmationDialog.dismiss()
        (application as App).resetApp(AppResetReason.FORGOT_PASSWORD, true, true)
    }

    override fun onSubmitMasterRecoveryKey(recoveryKey: String) {
        // Same check as the scanned path, but a failure here shows the incorrect-key message
        // instead of the add-device error naming the app.
        if ( registrationManager.initialize(registrationData.username, recoveryKey, registrationData.recoveryData) ) {
            registerDevice(true)
        } else {
            val title = getString(R.string.dialog_title_add_device_error)
            val msg =  getString(R.string.dialog_message_incorrect_mrk)
            showAlertDialog(title, msg)
        }
    }

    override fun onExportRecoveryKeyContinueClicked() {
        with(registrationData) {
            when {
                // Migrating or resetting accounts already exist, so they log in as a first login
                // with the SSO tokens kept in registrationData. Any other account is new and is
                // registered first. handleResetAccountResponse sets isResetting before it can
                // reach here, so the reset path always logs in.
                isMigrating || isResetting -> {
                    login(LoginDetails(firstLogin = true, ssoAccessToken = ssoAccessToken,
                        ssoRefreshToken = ssoRefreshToken, ssoIDToken = ssoIDToken))
                }
                else ->
                    registerUser()
            }
        }
    }

    /*
     ****************************************************************************
     * Provision
     ****************************************************************************
     */

    override fun provisionUserLegacy(provisionUserDetails: ProvisionUserDetails, showProgress: Boolean) {
        dismissKeyboard()

        if (showProgress) {
            showProgressDialog(getString(R.string.dialog_message_provisioning_user))
        }

        // Provisioning runs on the io scheduler and its result comes back on the main thread. Both
        // outcomes go to handlers that close the progress dialog on failure.
        val service = registrationManager.provisionLegacy(provisionUserDetails)

        service
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleProvisionUserLegacyResponse(it)
            }, {
                handleError(it)
            })

    }

    override fun registerUserLegacy(registrationDetails: RegistrationDetails, showProgress: Boolean) {
        dismissKeyboard()

        if (showProgress) {
            showProgressDialog(getString(R.string.dialog_message_registering_user))
        }

        // A sync registration suppresses the next push notification through the messaging service.
        if (registrationDetails.isSync) {
            SelrofenFcmMessagingService.ignoreNextNotification()
        }

        // commit writes synchronously, so "device_is_new" already mirrors isSync before the
        // request is built.
        SharedPreferencesHelper.getDefaultSharedPreferences(this).edit()
            .putBoolean("device_is_new", registrationDetails.isSync)
            .commit()

        val service = registrationManager.registerLegacy(registrationDetails)

        service
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleRegisterUserLegacyResponse(it)
            }, {
                handleError(it)
            })
    }

    override fun registerUser(showProgress: Boolean) {
        // Without a username this returns silently: no progress dialog, no error and no request.
        if (registrationData.username.isEmpty()) {
            return
        }

        if (showProgress) {
            showProgressDialog(getString(R.string.dialog_message_registering_user))
        }

        // Marks this as a new user on a device that is not new. Both flags are committed before
        // the request starts.
        SharedPreferencesHelper.getDefaultSharedPreferences(this).edit()
                .putBoolean("device_is_new", false)
                .putBoolean("isNewUser", true).commit()

        registrationManager.registerNewUser(registrationData.transactionID, registrationData.username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleRegisterResponse(it)
                }, {
                    handleError(it)
                })
    }

    override fun registerDevice(showProgress: Boolean) {
        // Both the transaction ID and the username must be present. The !! on transactionID below
        // relies on this check.
        if (registrationData.transactionID.isNullOrEmpty()) {
            return
        }

        if (registrationData.username.isEmpty()) {
            return
        }

        if (showProgress) {
            showProgressDialog(getString(R.string.dialog_message_registering_user))
        }

        // Unlike registerUser, this marks the device as new and suppresses the next push
        // notification.
        SharedPreferencesHelper.getDefaultSharedPreferences(this).edit()
                .putBoolean("device_is_new", true)
                .commit()

        SelrofenFcmMessagingService.ignoreNextNotification()

        registrationManager.registerNewDevice(registrationData.transactionID!!, registrationData.username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleRegisterResponse(it)
                }, {
                    handleError(it)
                })
    }

    override fun login(loginDetails: LoginDetails, showProgress: Boolean) {
        dismissKeyboard()

        if (showProgress) {
            showProgressDialog(getString(R.string.dialog_message_logging_in))
        }

        // Only first logins suppress the next push notification.
        if (loginDetails.firstLogin) {
            SelrofenFcmMessagingService.ignoreNextNotification()
        }

        // The subscription is added to App.appBag rather than tied to this activity, so the result
        // can arrive while the activity is stopped. handleLoginResponse parks it in resumeCallback
        // in that case.
        loginManager
                .login(loginDetails)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleLoginResponse(it)
                }, {
                    handleError(it)
                })
                .disposeBy(App.appBag)
    }

    override fun resetAccount(showProgress: Boolean) {
        // Same preconditions as registerDevice. With either the transaction ID or the username
        // missing, nothing is shown and no request is sent.
        if (registrationData.transactionID.isNullOrEmpty()) {
            return
        }

        if (registrationData.username.isEmpty()) {
            return
        }

        if (showProgress) {
            showProgressDialog(getString(R.string.dialog_message_resetting_user))
        }

        SelrofenFcmMessagingService.ignoreNextNotification()

        // Also added to App.appBag, so handleResetAccountResponse may run while stopped and park
        // itself for onResume.
        registrationManager.resetAccount(registrationData.transactionID!!, registrationData.username)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleResetAccountResponse(it)
                }, {
                    handleError(it)
                })
                .disposeBy(App.appBag)
    }

    /*
     ****************************************************************************
     * RxJava Response Handlers
     ****************************************************************************
     */

    private fun handleProvisionUserLegacyResponse(event: ProvisionUserService.Event) {
        // On success, the details from the event replace the current ones before the response is
        // parsed, so parseProvisionResponse reads the new currentStep.
        if (event.success) {
            provisionUserDetails = event.details
            parseProvisionResponse(event.response)
        } else {
            // The handler already runs on the main thread, so runOnUiThread executes the block at
            // once, before the fragment is notified below.
            runOnUiThread {
                // In enterprise builds an API code value of 6 keeps the progress dialog open.
                // Every other failure closes it.
                if (!BuildUtils.isEnterpriseBuild() || event.apiCode?.value != 6) {
                    dismissProgressDialog()
                }

                // Show message based on API code
                event.apiCode?.run {
                    if (isError) {
                        // In enterprise builds a taken username returns without any message; the
                        // fragment still gets the event below.
                        if (value == SelrofenAPICode.USERNAME_TAKEN && SelrofenCore.isEnterprise()) {
                            return@runOnUiThread
                        }
                        showError(event.apiCode.toString(this@RegistrationActivity))
                        // Start over after this error
                        if (value == SelrofenAPICode.REGISTRATION_TIMED_OUT) {
                            reset()
                        }
                        // Returning here keeps an error API code from also showing the raw server
                        // text below.
                        return@runOnUiThread
                    }
                }

                // Show server error message, or a generic one when there is none
                if (!event.rawResponse.isNullOrEmpty()) {
                    showError(event.rawResponse)
                } else {
                    showError(getString(R.string.error_generic))
                }
            }
        }

        // The first BaseRegistrationFragment receives every provision event, success or failure,
        // after the activity has handled it.
        supportFragmentManager
                .fragments.firstOrNull{ it is BaseRegistrationFragment }
                ?.let {
                    (it as? BaseRegistrationFragment)?.handleProvisionUserLegacyResponse(event)
                }
    }

    private fun parseProvisionResponse(response: ProvisionUserResponse) {
        try {
            provisionUserDetails.run {
                // Steps 6, 0 and 1 take the transaction data from the response. Every other step
                // only checks for a migration.
                when (currentStep) {
                    6, 0, 1 -> {
                        // Save transaction ID, cell number and salt from the response
                        if (response.transaction_id != null) {
                            transactionId = response.transaction_id
                            response.cell?.let { phoneNumber = it }
                            response.salt?.let { salt = it }

                            if (BuildUtils.isEnterpriseBuild()) {
                                // A value of 1 sets the flag to true and any other non-null value
                                // sets it to false. A null value leaves it unchanged.
                                response.canChangePassword?.run { setNeedsUpdatedPassword(this == 1) }
                                // salt here is the details' value after the copy above, so it may
                                // be an older salt when the response had none. With no salt, no
                                // challenge is computed.
                                if (!salt.isNullOrEmpty()) {
                                    challenge = SelrofenCryptoIface.cryptoGetHash(initialPassword, salt)
                                }
                            }
                        }
                    }
                    else -> {
                        // Only need_migration equal to 1 together with a non-empty company_id
                        // switches the flow to migration and records the company for later SSO
                        // storage.
                        if (response.need_migration == 1) {
                            response.company_id?.let {
                                if (it.isNotEmpty()) {
                                    registrationData.isMigrating = true
                                    registrationData.companyID = it
                                }
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun handleRegisterUserLegacyResponse(event: RegistrationService.Event) {
        if (event.success) {
            // The isNewUser flag is only ever set to true here, never cleared.
            if (event.details.isNewUser) {
                SharedPreferencesHelper.getDefaultSharedPreferences(this).edit().putBoolean("isNewUser", true).commit()
            }
            // The password from the registration details is reused so the first login needs no
            // further input.
            login(LoginDetails(password = event.details.password, firstLogin = true))
        } else {
            dismissProgressDialog()

            // Show message based on API code
            if (event.apiCode?.value == SelrofenAPICode.PRODUCT_SSO_REQUIRED) {
                val title = getString(R.string.dialog_title_error)
                val msg = getString(R.string.sso_required_dialog_message)
                showAlertDialog(title, msg, modal = true, positiveText = getString(R.string.dialog_button_ok),
                        positiveClickListener = DialogInterface.OnClickListener { _, _ -> routeToLogin(true) })
            } else if (event.apiCode?.value == SelrofenAPICode.USER_REGISTERED_IN_OTHER_NETWORK) {
                val title = getString(R.string.dialog_title_error)
                val msg = event.apiCode.toString(this@RegistrationActivity)
                showAlertDialog(title, msg, modal = true, positiveText = getString(R.string.dialog_button_ok),
                        positiveClickListener = DialogInterface.OnClickListener { _, _ -> reset() })
            } else if (BuildUtils.isEnterpriseBuild() && event.apiCode?.value == SelrofenAPICode.BAD_USERNAME_PASSWORD) {
                showError(getString(R.string.error_apicode_invalid_original_password))
            } else if (event.apiCode?.isError == true) {
                showError(event.apiCode.toString(this@RegistrationActivity))
            } else {
                if (!event.errorMessage.isNullOrEmpty()) {
                    showError(event.errorMessage)
                } else {
                    showError(getString(R.string.error_generic))
                }
            }
        }


        // The first BaseRegistrationFragment receives every registration event after the
        // activity's own handling.
        supportFragmentManager
                .fragments.firstOrNull{ it is BaseRegistrationFragment }
                ?.let {
                    (it as? BaseRegistrationFragment)?.handleRegisterUserLegacyResponse(event)
                }
    }

    private fun handleRegisterResponse(registrationResult: RegistrationResult) {
        // Check if there was an error
        if (registrationResult.success) {
            // The company ID is stored only when one is known, for example after a migration
            // detected in parseProvisionResponse.
            if (registrationData.companyID.isNotEmpty()) {
                Timber.i("Saving SSO companyID: ${registrationData.companyID}")
                SharedPreferencesHelper.getSharedPreferences(this, "sso").edit().putString("networkIdentifier", registrationData.companyID).commit()
            }
            // Apply any pending device backup before logging in
            registrationContext.receiveDeviceService.applyPendingDeviceBackup()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        // doOnSubscribe is downstream of subscribeOn, so it runs when subscribe is
                        // called, on the main thread handling this result.
                        showProgressDialog(getString(R.string.dialog_message_syncing_backup))
                    }
                    .subscribe({ result ->
                        if (result.restoredMessages) {
                            // didSyncDB is only written when messages were restored. The contact
                            // and conversation results are passed to login instead.
                            SharedPreferencesHelper.getDefaultSharedPreferences(this).edit().putBoolean("didSyncDB", true).commit()
                        }
                        dismissProgressDialog()
                        login(LoginDetails(firstLogin = true,
                                didSyncContactBackup = result.restoredContactBackup,
                                didSyncConvoBackup = result.restoredConvoBackup))

                    }, {
                        handleError(it)
                    })
        } else {
            dismissProgressDialog()

            // Show error messages based on API code or server error message
            if (registrationResult.apiCode?.isError == true) {
                // An error API code takes precedence; then the server's error message; then the
                // generic text.
                showError(registrationResult.apiCode!!.toString(this@RegistrationActivity))
            } else {
                if (registrationResult.errorMessage.isNotEmpty()) {
                    showError(registrationResult.errorMessage)
                } else {
                    showError(getString(R.string.error_generic))
                }
            }
        }
    }

    private fun handleLoginResponse(loginResult: LoginResult) {
        // Below STARTED the result is wrapped in resumeCallback and the method returns without
        // touching the UI. onResume calls this method again with the same result.
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Timber.d("Saving a callback to handle login result after we resume!")
            return run {
                resumeCallback = {
                    Timber.d("Calling \"handleLoginResponse\" from resume callback!")
                    handleLoginResponse(loginResult)
                }
            }
        }
        dismissProgressDialog()

        if (loginResult.success) {
            // With friend finder enabled and no contacts permission, the contact finder comes
            // next; its continue button later opens the dashboard.
            if (SelrofenConfig.isFriendFinderEnabled && !ContextUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
                routeToContactFinder()
            } else {
                // The user has just logged in, so skip the next reauthentication
                if (SelrofenConfig.shouldAlwaysReauthenticate()) {
                    ValidSessionActivity.bypassReauthentication = true
                }
                startActivity<DashboardListActivity>()
                finish()
            }
        } else {
            // The account moved to another network, so the new company ID is stored and the same
            // login details are retried with the SSO tokens held in registrationData.
            if (loginResult.ssoMigrationData != null) {

                Timber.i("Updating SSO company ID because user was moved to a different network")
                SharedPreferencesHelper.getSharedPreferences(this, "sso")
                    .edit().putString("networkIdentifier", loginResult.ssoMigrationData!!.companyID).commit()

                val retried = loginResult.details.copy(
                        ssoAccessToken = registrationData.ssoAccessToken,
                        ssoRefreshToken = registrationData.ssoRefreshToken,
                        ssoIDToken = registrationData.ssoIDToken)

                login(retried, true)

            } else if( loginResult.passwordChanged ) {
                // The OK button resets the app only when the result asks for it, and logs out in
                // both cases.
                val listener = DialogInterface.OnClickListener { _, _ ->
                    if( loginResult.needsReset )
                        (application as App).resetApp()
                    SelrofenEnterpriseUtil.logout(this)
                }
                val msg = getString(R.string.msg_password_changed_externally)
                showAlertDialog("", msg, modal = false, positiveText = getString(R.string.dialog_button_ok), positiveClickListener = listener)
                // The error text is shown as well as the dialog, not instead of it.
                showError(loginResult.errorMessage)

            // Show message based on API code
            } else if (loginResult.apiCode.isError) {
                showError(loginResult.apiCode.toString(this@RegistrationActivity))
            } else {
                if (loginResult.errorMessage.isNotEmpty()) {
                    showError(loginResult.errorMessage)
                } else {
                    showError(getString(R.string.error_generic))
                }
            }
        }
    }

    private fun handleResetAccountResponse(registrationResult : RegistrationResult) {
        // Same deferral as handleLoginResponse. A reset result that arrives while stopped replaces
        // any login result already parked.
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            Timber.d("Saving a callback to handle reset account result after we resume!")
            return run {
                resumeCallback = {
                    Timber.d("Calling \"handleResetAccountResponse\" from resume callback!")
                    handleResetAccountResponse(registrationResult)
                }
            }
        }
        dismissProgressDialog()

        if (registrationResult.success) {
            if (registrationData.companyID.isNotEmpty()) {
                SharedPreferencesHelper.getSharedPreferences(this, "sso")
                        .edit().putString("networkIdentifier", registrationData.companyID).commit()
            }
            // isResetting makes onExportRecoveryKeyContinueClicked log in instead of registering a
            // new user.
            registrationData.isResetting = true
            // With showMasterRecoveryKey the user first sees a freshly generated key and continues
            // from that screen; otherwise the flow continues at once to login.
            if (registrationData.showMasterRecoveryKey)
                routeToExportMasterKey(registrationManager.generateRecoveryKey())
            else
                onExportRecoveryKeyContinueClicked()
        } else {
            // Failure text precedence matches handleRegisterResponse; the progress dialog was
            // already closed above.
            if (registrationResult.apiCode?.isError == true) {
                showError(registrationResult.apiCode!!.toString(this@RegistrationActivity))
            } else {
                if (registrationResult.errorMessage.isNotEmpty()) {
                    showError(registrationResult.errorMessage)
                } else {
                    showError(getString(R.string.error_generic))
                }
            }
        }
    }

    /**
     * Every stream error ends here with the same unknown-error text whatever the throwable; the
     * cause only goes to the log.
     */
    private fun handleError(throwable: Throwable) {
        Timber.e(throwable)
        dismissProgressDialog()
        showError(getString(R.string.event_string_an_unknown_error_occurred))
    }

    /*
    ****************************************************************************
    * Add Device
    ****************************************************************************
    */

    override fun beginListeningForNewDeviceData(
        onConnect: (code: String) -> Unit,
        onSyncing: () -> Unit,
        onFinished: () -> Unit
    ) {
        // Clearing the keys first means FinishedSyncingEvent can only succeed with keys received
        // in this session. transactionID must be set, or the !! below throws before anything
        // subscribes.
        registrationData.rootKeys = byteArrayOf()
        receiveDeviceDisposable = receiveNewDeviceService
            .receiveNewDeviceData(
                registrationData.username,
                registrationData.transactionID!!,
                true
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onListenForNewDeviceDataRequest(
                    registrationData.username,
                    registrationData.transactionID!!
                )
            }
            .subscribe({
                // Every event goes through one handler, which calls the fragment's callbacks
                // according to the event type.
                onListenForNewDeviceDataResponse(it, onConnect, onSyncing, onFinished)
            }, {
                onListenForNewDeviceDataError(it)
            })
    }

    private fun onListenForNewDeviceDataRequest(username: String, transactionId: String) {
        Timber.d("Listening for new device data from another device")
    }

    private fun onListenForNewDeviceDataResponse(event: ReceiveDeviceDataEvent, onConnect: (String) -> Unit, onSyncing: () -> Unit, onFinished: () -> Unit) {
        Timber.d("Received event from new device service: $event")

        // ConnectedEvent passes the local key data to onConnect as a Base32 string.
        // RootKeysDataEvent stores the keys and calls onSyncing only when a content backup
        // follows. Other event types are only logged.
        if (event is ConnectedEvent) {
            onConnect(Base32Utils.toBase32String(event.localKeyData))
        } else if (event is RootKeysDataEvent) {
            registrationData.rootKeys = event.rootKeys
            if (event.hasContentBackup) {
                onSyncing()
            }
        } else if (event is FinishedSyncingEvent) {
            // Finishing without stored root keys is treated as an error, which clears the keys and
            // stops listening.
            if (registrationData.rootKeys.isNotEmpty()) {
                onFinished()
                processUserRootKeys(registrationData.rootKeys)
            } else {
                onListenForNewDeviceDataError(Exception("Missing root keys"))
            }
        }
    }

    private fun onListenForNewDeviceDataError(error: Throwable) {
        Timber.e("Error occurred while listening for new device data: ${error.message}")
        // Clearing the keys keeps a later FinishedSyncingEvent from processing keys from a broken
        // session.
        registrationData.rootKeys = byteArrayOf()
        logNetworkError(error)
        showError(getString(R.string.event_string_network_error_occurred))
        // Every listening error ends the subscription, so listening has to be started again.
        stopListeningForNewDeviceData()
    }

    override fun stopListeningForNewDeviceData() {
        // Does nothing when no listening was ever started.
        receiveDeviceDisposable?.dispose()
    }

    private fun processUserRootKeys(rootKeys: ByteArray) {
        // initialize runs inside map on the io scheduler, and the Boolean result comes back on the
        // main thread. doOnSubscribe shows progress on the thread that subscribes.
        Single.just(rootKeys)
            .subscribeOn(Schedulers.io())
            .map {
                registrationManager.initialize(registrationData.username, it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onProcessRootKeysRequest(rootKeys)
            }
            .subscribe({
                onProcessRootKeysResponse(it)
            }, {
                onProcessRootKeysError(it)
            })
    }

    private fun onProcessRootKeysRequest(rootKeys: ByteArray) {
        Timber.d("Initializing with root keys")
        showProgressDialog()
    }

    private fun onProcessRootKeysResponse(success: Boolean) {
        Timber.d("Finished processing root keys. Initialized: $success")
        dismissProgressDialog()
        // Success starts device registration with a progress dialog. A false result shows the same
        // network error as a thrown one.
        if (success) {
            registerDevice(true)
        } else {
            showError(getString(R.string.event_string_network_error_occurred))
        }
    }

    private fun onProcessRootKeysError(error: Throwable) {
        Timber.e("Error occurred while processing root keys")
        Timber.e(error)
        dismissProgressDialog()
        showError(getString(R.string.event_string_network_error_occurred))
    }

    /*
    ****************************************************************************
    * Registration Touch Points
    ****************************************************************************
    */

    override fun onUseRecoveryKeyClicked() {
        // Both recovery-key options only switch screens. The key they produce comes back through
        // onSubmitMasterRecoveryKey or onRecoveryKeyScanned.
        routeToImportMasterKeyCode()
    }

    override fun onScanRecoveryKeyClicked() {
        routeToScanRecoveryKey()
    }

    override fun onResume() {
        super.onResume()
        // The parked handler runs while resumed, so it acts on the result instead of parking
        // again. Clearing it afterwards makes each parked result run once.
        resumeCallback?.invoke()
        resumeCallback = null
    }
}
