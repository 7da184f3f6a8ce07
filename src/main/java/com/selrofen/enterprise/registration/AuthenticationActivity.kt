/*
 * Gates entry into the app by proving who the user is, either locally (password, biometric prompt
 * or device credential) or against the server (fast login, password login, SSO login or a
 * password-to-SSO migration). The companion factories put flags, a return class and a return
 * bundle into the launching intent. onCreate reads those flags and the stored preferences, builds
 * the UI and picks the first step. Results then arrive in handleLoginResult, handleSSOResult and
 * handleRegistrationResult, which can re-enter handleLoginButtonClicked or initializeUI. The
 * managers live in a RegistrationContext that survives configuration changes, and every successful
 * path ends in routeToApp, which may start the return class and then finishes.
 */
package com.selrofen.enterprise.registration

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Bundle
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lanbetro.SelrofenCore
import com.lanbetro.config.UsernameMode
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.util.LockoutUtil
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.InvalidSessionActivity
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.customviews.SelrofenTextButton
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.newonboarding.NewOnboardingActivity
import com.selrofen.enterprise.registration.di.RegistrationContext
import com.selrofen.enterprise.registration.di.RegistrationModule
import com.selrofen.enterprise.registration.dialog.SSOMigrationExplanationDialog
import com.selrofen.enterprise.registration.refactor.ui.sso.ExportMasterKeyFragment
import com.selrofen.enterprise.registration.sso.SSOLoginFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.settings.ServerConnectionActivity
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.util.AppResetReason
import com.selrofen.enterprise.util.BrowserInfoListAdapter
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.EventObservable
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenAccessibilityHelper
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.hideKeyboardOnFocusChange
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.web.WebViewActivity
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.LoginManager
import com.selrofen.registration.LoginResult
import com.selrofen.registration.RegistrationManager
import com.selrofen.registration.model.SSOMigrationData
import com.selrofen.registration.oidc.OIDCResult
import com.selrofen.registration.oidc.SelrofenOIDCProvider
import com.selrofen.session.FingerprintAuth
import com.selrofen.session.PasswordAuth
import com.selrofen.session.SSOAuth
import com.selrofen.session.SessionManager
import com.selrofen.utils.Base64Utils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_authentication.*
import kotlinx.android.synthetic.main.layout_authentication_ent.*
import org.json.JSONObject
import timber.log.Timber
import java.io.Serializable

/**
 * Implements the migration dialog, export-key fragment and SSO login fragment callbacks, so those
 * components hand control back to this activity's login dispatcher. It extends
 * InvalidSessionActivity, which supplies showAlert, showProgressDialog, dismissProgressDialog,
 * dismissKeyboard and isTablet as used here.
 */
class AuthenticationActivity : InvalidSessionActivity(),
                               SSOMigrationExplanationDialog.Listener,
                               ExportMasterKeyFragment.Callback,
                               SSOLoginFragment.Listener {

    companion object {

        // Intent extras
        private const val EXTRA_USER_AUTHENTICATION = "userAuthentication"
        /**
         * Each of these keys is written by one companion factory and read back once in onCreate. A
         * missing key leaves the matching field at its default value of false or null.
         */
        private const val EXTRA_SERVER_AUTHENTICATION = "serverAuthentication"
        private const val EXTRA_SSO_AUTHENTICATION = "ssoAuthentication"
        private const val EXTRA_SSO_MIGRATION_DATA = "ssoMigrationData"

        // Activity result codes
        private const val REQUEST_OIDC_LOGIN = 1000
        /**
         * Request codes that onActivityResult uses to tell an OIDC browser return apart from a
         * device-credential confirmation. Any other code goes to the superclass.
         */
        private const val REQUEST_SYSTEM_LOCK_SCREEN = 1100

        /**
         * Builds the base login intent and then adds both local and server flags. If both are
         * true, onCreate first unlocks locally, and the success handlers then continue with
         * fastLogin instead of returning straight to the app.
         */
        @JvmStatic
        fun <T> getIntentForAuthentication(
                context: Context,
                returnClass: Class<T>,
                returnBundle: Bundle?,
                needsUserAuthentication: Boolean,
                needsServerAuthentication: Boolean
        ): Intent {
            val intent = getLoginIntent(context, returnClass, returnBundle)
            intent.putExtra(EXTRA_USER_AUTHENTICATION, needsUserAuthentication)
            intent.putExtra(EXTRA_SERVER_AUTHENTICATION, needsServerAuthentication)
            return intent
        }

        /**
         * Sets only the SSO flag. The user and server flags stay absent, so onCreate reads them as
         * false, and the screen waits for the user to press the reauthenticate button, which then
         * fetches the SSO network configuration.
         */
        @JvmStatic
        fun <T> getIntentForSSOAuthentication(
                context: Context,
                returnClass: Class<T>,
                returnBundle: Bundle?
        ): Intent {
            val intent = getLoginIntent(context, returnClass, returnBundle)
            intent.putExtra(EXTRA_SSO_AUTHENTICATION, true)
            return intent
        }

        /**
         * The cast to Parcelable means SSOMigrationData must implement Parcelable, or this line
         * throws ClassCastException at runtime. onCreate reads the value back with
         * getParcelableExtra, and any non-null value puts the screen into migration mode.
         */
        @JvmStatic
        fun <T> getIntentForSSOMigration(
                context: Context,
                returnClass: Class<T>,
                returnBundle: Bundle?,
                ssoMigrationData: SSOMigrationData
        ): Intent {
            val intent = getLoginIntent(context, returnClass, returnBundle)
            intent.putExtra(EXTRA_SSO_MIGRATION_DATA, ssoMigrationData as Parcelable)
            return intent
        }

        /**
         * Every factory goes through this method. routeToApp reads the "returnClass" and
         * "returnBundle" keys literally, so both places must use the same strings. A Class object
         * can be stored as Serializable, and a null returnBundle simply leaves that extra empty.
         */
        @JvmStatic
        fun <T> getLoginIntent(
                context: Context,
                returnClass: Class<T>,
                returnBundle: Bundle?
        ): Intent {
            return Intent(context, AuthenticationActivity::class.java).apply {
                putExtra("returnClass", returnClass as Serializable)
                putExtra("returnBundle", returnBundle)
            }
        }

    }

    // SSO objects
    private var ssoMigrationData: SSOMigrationData? = null
    /**
     * Lives only between onStart and onStop. SSO results that arrive while the activity is stopped
     * are therefore not handled by this subscription.
     */
    private var ssoSubscriber: Disposable? = null
    /**
     * Replaced by each password, fast or SSO login and disposed only in onDestroy. A login started
     * just before onStop can still deliver its result.
     */
    private var loginSubscriber: Disposable? = null
    /**
     * Filled in handleSSOResult during a migration, before the export-key fragment is shown. It
     * stays empty until then, and onExportRecoveryKeyContinueClicked passes it to ssoLogin.
     */
    private var ssoAccessToken: String = ""
    private var ssoRefreshToken: String? = null
    private var ssoIDToken: String? = null

    // Session state
    private var isUserLoggedOut = true
    /**
     * Internal so other code in the module can read it. It holds the stored account username, or
     * an empty string when none is stored.
     */
    internal lateinit var username: String
    private lateinit var ssoCompanyID: String
    /**
     * True only when an SSO network identifier is stored and a session is cached. In that case the
     * password field is hidden and sign-in runs SSO or local checks instead.
     */
    private var isSSOMode = false

    // Authentication flow extras
    internal var needsServerAuthentication = false
    private var needsUserAuthentication = false
    private var needsSSOAuthentication = false
    /**
     * Set by fastLogin when it cannot run yet because the activity is finishing, destroyed or has
     * its state saved. onStart clears it and runs the login once.
     */
    private var needsPendingFastLogin = false

    // Authentication options
    private var useBiometricIfAvailable = false
    private var useSystemLockScreen = false
    /**
     * Created only when useBiometricIfAvailable is true. showBiometricPromptDialog does nothing
     * while this is null.
     */
    private var biometricPromptInstance: BiometricPrompt? = null

    private val accessibilityHelper = SelrofenAccessibilityHelper()

    /**
     * Cleared in onDestroy. The getters below use !!, so touching any manager after onDestroy, or
     * before the assignment in onCreate, throws NullPointerException.
     */
    private var registrationContext: RegistrationContext? = null
    private val ssoManager: SelrofenOIDCProvider get() = registrationContext!!.ssoManager
    private val registrationManager: RegistrationManager get() = registrationContext!!.registrationManager
    private val loginManager: LoginManager get() = registrationContext!!.loginManager
    private val sessionManager: SessionManager get() = registrationContext!!.sessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After a configuration change this reuses the context returned by
        // onRetainCustomNonConfigurationInstance, so the managers and any SSO request in flight
        // survive a rotation. On a fresh start it adds a new RegistrationModule to the app
        // context.
        this.registrationContext = (lastCustomNonConfigurationInstance as? RegistrationContext)
                ?: App.appContext.plus(RegistrationModule.create(App.appContext))

        setContentView(R.layout.activity_authentication)
        if (BuildUtils.isEnterpriseBuild()) {
            logo.setImageResource(R.drawable.ic_logo)
        }
        if (BuildUtils.isGovBuild()) {
            selrofenLogo?.imageTintList = null
        }
        // The enterprise layout is inflated into container here, before initializeUI. initializeUI
        // touches views from that layout such as passwordInput and signInButton.
        layoutInflater.inflate(R.layout.layout_authentication_ent, container, true)

        // Flow control
        needsServerAuthentication =
                intent.getBooleanExtra(EXTRA_SERVER_AUTHENTICATION, needsServerAuthentication)
        // Each flag falls back to the field's current value, which is false at this point, when
        // the extra is missing.
        needsUserAuthentication =
                intent.getBooleanExtra(EXTRA_USER_AUTHENTICATION, needsUserAuthentication)
        needsSSOAuthentication =
                intent.getBooleanExtra(EXTRA_SSO_AUTHENTICATION, needsSSOAuthentication)

        // SSO
        ssoMigrationData = intent.getParcelableExtra(EXTRA_SSO_MIGRATION_DATA)

        // Session state
        isUserLoggedOut = !sessionManager.isSessionCached()
        // A missing username becomes an empty string. That value is then used for the SSO email
        // comparison.
        username = SharedPreferencesHelper.getDefaultSharedPreferences(this)
                                          .getString("accountUsername", null) ?: ""
        // Becomes an empty string when no SSO network identifier is stored, which keeps isSSOMode
        // false on the next line.
        ssoCompanyID = SharedPreferencesHelper.getSharedPreferences(this, "sso")
                                              .getString("networkIdentifier", null) ?: ""
        // Example: a stored identifier with no cached session gives isUserLoggedOut true, so
        // isSSOMode is false and the ordinary password UI is used.
        isSSOMode = ssoCompanyID.isNotEmpty() && !isUserLoggedOut

        // Authentication options
        useBiometricIfAvailable = needsUserAuthentication &&
                ContextUtils.canUseBiometricPrompt(this) &&
                PreferenceUtil.isFingerprintAuthenticationEnabled(this)
        // Both local options are considered only when a local unlock was requested. onCreate and
        // handleLoginButtonClicked check biometrics first, so the system lock screen is used only
        // when the biometric prompt is unavailable or disabled.
        useSystemLockScreen = needsUserAuthentication &&
                PreferenceUtil.shouldUseSystemLockScreen(this) &&
                ContextUtils.canUseSystemLockScreen(this)

        // Debugging logs
        Timber.d("Session status: username: %s", username)
        Timber.i("Session status: isUserLoggedOut: %b, ssoCompanyID: %s, isSSOMode: %b",
                isUserLoggedOut, ssoCompanyID, isSSOMode)
        Timber.i("Authentication status: needsServerAuthentication: %b, " +
                        "needsUserAuthentication: %b, needsSSOAuthentication: %b",
                needsServerAuthentication, needsUserAuthentication, needsSSOAuthentication)
        Timber.i("System lock screen status: enabled: %b, available: %b",
                PreferenceUtil.shouldUseSystemLockScreen(this),
                ContextUtils.canUseSystemLockScreen(this))
        if (ssoMigrationData != null) {
            Timber.i("User is migrating to SSO")
            Timber.d("SSO migration data: ${ssoMigrationData?.toString()}")
        }

        // Fingerprint support
        if (useBiometricIfAvailable) {
            // Built once here, before initializeUI wires the fingerprint icon that opens the
            // prompt.
            biometricPromptInstance = createBiometricPrompt()
        }

        initializeUI()

        // Flow control
        if (savedInstanceState == null) {
            // Runs only on a fresh start, so a recreated activity does not show the prompt again
            // or repeat a login. The first matching branch wins. Example: needsUserAuthentication
            // and needsServerAuthentication both true selects the local branch, and fastLogin
            // follows after the unlock succeeds. needsSSOAuthentication alone matches no branch
            // and waits for the button.
            when {
                ssoMigrationData != null -> {
                    // Use normal login flow
                }
                needsUserAuthentication -> {
                    // The user is authenticating against the local device
                    Timber.i("Showing user authentication state")
                    // If neither a biometric prompt nor a system lock screen is usable, nothing
                    // starts here and the user must type the password.
                    if (useBiometricIfAvailable) {
                        showBiometricPromptDialog()
                    } else if (useSystemLockScreen) {
                        showSystemLockScreen()
                    }
                }
                (isSSOMode || needsServerAuthentication) &&
                        !isUserLoggedOut &&
                        !needsUserAuthentication &&
                        !needsSSOAuthentication &&
                        ssoMigrationData == null -> {
                    // The user is already logged into the server so perform a fastLogin
                    // to rehydrate their session
                    Timber.i("Performing fast login")
                    fastLogin()
                }
            }
        }
    }

    /**
     * Only whether the requested theme is light is kept. Non-enterprise builds follow that choice
     * with the dark or light registration theme, while enterprise builds always get the light one.
     */
    override fun setTheme(resid: Int) {
        val currentTheme = Theme.fromThemeRes(resid)

        super.setTheme(
                if (!BuildUtils.isEnterpriseBuild() && !currentTheme.isLight())
                    R.style.AppTheme_Registration_Dark
                else R.style.AppTheme_Registration_Light
        )
    }

    /**
     * Back does nothing while any authentication or migration is pending, so the user cannot leave
     * without completing it. Only a screen started with no flags and no migration data closes on
     * back.
     */
    override fun onBackPressed() {
        if (ssoMigrationData != null || needsServerAuthentication ||
                needsUserAuthentication || needsSSOAuthentication) {
            // Don't do anything on back if they are attempting to authenticate currently
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The OIDC response is handed to ssoManager, and its outcome comes back later through the SSO
     * subscription into handleSSOResult rather than here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_OIDC_LOGIN -> {
                if (data == null) {
                    Timber.e("OIDC Result returned null data")
                } else {
                    ssoManager.processLoginResults(data)
                }
            }
            // A cancelled or failed confirmation is ignored, which leaves the user on this screen.
            // Success follows the same path as onSecureLoginSuccess.
            REQUEST_SYSTEM_LOCK_SCREEN -> {
                if (resultCode == Activity.RESULT_OK) {
                    Timber.i("Successfully validated using system lock screen")
                    sessionManager.authenticateUserLocal(FingerprintAuth())
                    if (needsServerAuthentication) {
                        Timber.i("Performing fast login")
                        fastLogin()
                    } else {
                        Timber.i("Routing user back to the app")
                        routeToApp()
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Cancels pending login notifications and attaches the accessibility helper each time the
     * screen becomes visible. App shortcuts are removed only when no session is cached, so a plain
     * lock keeps them.
     */
    override fun onStart() {
        super.onStart()
        App.subscribe(this)
        App.appContext.notificationManager.cancelLoginNotifications()
        root?.let { accessibilityHelper.onAttachRoot(it) }

        if (isUserLoggedOut) {
            // Remove the dynamic icons only if a user is fully logged out
            Timber.i("Removing dynamic app shortcuts")
            getSystemService(ShortcutManager::class.java)?.removeAllDynamicShortcuts()
        }

        // The SSO result stream is observed on the main thread, because handleSSOResult changes
        // views and starts activities.
        ssoSubscriber = ssoManager.subscribe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSSOResult, this::handleError)

        // The flag is cleared before the call, so the deferred login runs once. If fastLogin
        // defers again, it sets the flag anew.
        if (needsPendingFastLogin) {
            needsPendingFastLogin = false
            fastLogin()
        }
    }

    /**
     * Disposes only the SSO stream. loginSubscriber is kept until onDestroy, so a login in
     * progress can still finish.
     */
    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        accessibilityHelper.onDetachRoot()
        ssoSubscriber?.dispose()
    }

    /**
     * The framework asks for onRetainCustomNonConfigurationInstance before onDestroy during a
     * configuration change, so the context has already been handed over when this reference is
     * dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        loginSubscriber?.dispose()
        registrationContext = null
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return registrationContext
    }

    /**
     * Moves focus to the error text and sends a focus event, so accessibility services read the
     * new message aloud.
     */
    override fun showError(errorMessage: String) {
        errorText.text = errorMessage
        errorText.requestFocus()
        errorText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }

    /**
     * Called on every keystroke through validateInput and at the start of each login attempt, so
     * an old message never stays next to a new attempt.
     */
    override fun clearError() {
        passwordLayout.error = null
        errorText.text = null
    }

    /**
     * Runs from onCreate and again from handleLoginResult and handleSSOResult after
     * ssoMigrationData or needsSSOAuthentication changes. It shapes the views from the current
     * fields on each call. Later blocks run after earlier ones, so the SSO-reauthentication text
     * overrides the unlock text.
     */
    private fun initializeUI() {
        if (BuildUtils.isEnterpriseBuild()) {
            networkSettingsButton?.visibility = View.VISIBLE
        }

        // Disable and enable the button depending on if the password is valid
        // Return is treated as forward button
        passwordInput.addTextChangedListener(KTextWatcher().apply {
            afterTextChanged { text ->
                validateInput(text?.toString())
            }
        })

        // The keyboard's Done action acts as the sign-in button, but only when validateInput has
        // enabled it, meaning the field is not empty.
        passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && signInButton.isEnabled) {
                signInButton.performClick()
                true
            } else {
                false
            }
        }

        passwordInput.hideKeyboardOnFocusChange()
        fingerprintIcon.setOnClickListener {
            if (useBiometricIfAvailable) {
                showBiometricPromptDialog()
            }
        }
        resetButton.setOnClickListener {
            handleResetButtonClicked()
        }
        forgotPasswordButton?.setOnClickListener {
            handleForgotPasswordClicked()
        }
        signInButton.setOnClickListener {
            handleLoginButtonClicked()
        }
        networkSettingsButton?.setOnClickListener {
            handleNetworkSettingsButtonClicked()
        }

        // Shows the icon only when a biometric prompt may be used. The migration branch below can
        // hide it again.
        fingerprintIcon.setVisible(useBiometricIfAvailable)

        // This is an SSO verification flow, so restructure the UI for SSO only
        if (isSSOMode) {
            titleText?.visibility = View.INVISIBLE

            if (BuildUtils.isAWSBuild()) {
                authBackground?.setBackgroundResource(android.R.color.transparent)
            }
            signInButton.isEnabled = true

            authenticationLayout.visibility = View.INVISIBLE
            passwordLayout.visibility = View.INVISIBLE
            passwordInput.visibility = View.INVISIBLE
            passwordInput.isEnabled = false

            forgotPasswordButton?.visibility = View.GONE
            forgotPasswordButton?.isEnabled = false

            // On isAWSBuild phone builds, the reset button's margins are zeroed and its left and
            // right edges are tied to the sign-in button's, so both share the same horizontal
            // span.
            if (BuildUtils.isAWSBuild() && !isTablet()) {
                val layout = resetButton.layoutParams as ConstraintLayout.LayoutParams
                layout.setMargins(0, 0, 0, 0)

                val constraintSet = ConstraintSet()
                constraintSet.clone(fragmentRoot)
                constraintSet.connect(resetButton.id, ConstraintSet.LEFT, signInButton.id, ConstraintSet.LEFT)
                constraintSet.connect(resetButton.id, ConstraintSet.RIGHT, signInButton.id, ConstraintSet.RIGHT)
                constraintSet.applyTo(fragmentRoot)
            }

            // Already in SSO mode with migration data: a companyID that differs from the stored
            // network gives the new-network message, and a matching one shows the text of API code
            // 56.
            ssoMigrationData?.let {
                val isWrongNetwork = (it.companyID != ssoCompanyID)

                if (isWrongNetwork) {
                    showError(getString(R.string.error_migrated_to_new_sso_network))
                } else {
                    showError(SelrofenAPICode(56).toString(this))
                }
            }
        }

        // If the user is authenticating locally against the device, we should use a different
        // button text to avoid confusion between logging out and just locking the app up
        if (needsUserAuthentication) {
            signInButton.setText(R.string.registration_button_unlock)
        }

        // If we need to force the user into SSO auth, tell them why
        if (needsSSOAuthentication) {
            titleText?.visibility = View.INVISIBLE
            signInButton.setText(R.string.registration_button_reauthenticate_with_sso)
            showError(SelrofenAPICode(56).toString(this))
        }

        // If we are migrating to SSO and we only have the email address
        ssoMigrationData?.let {
            // In SSO mode nothing more is done here. Otherwise the migration needs companyID,
            // keyData and recoveryData. If any of them is null or empty, the data is dropped and
            // an error is shown. If all are present, the screen is retitled and the password hint
            // is changed, and the fingerprint icon is hidden because the migration needs the typed
            // password.
            if (isSSOMode) {
                // Nothing
            } else {
                when {
                    it.companyID.isNullOrEmpty() ||
                            it.keyData.isNullOrEmpty() ||
                            it.recoveryData.isNullOrEmpty() -> {
                        ssoMigrationData = null
                        showError(getString(R.string.sso_migration_error))
                    }
                    else -> {
                        headerText?.text = getString(R.string.registration_title_sso_migration)
                        titleText?.text = getString(R.string.registration_title_sso_migration)
                        passwordLayout.hint = String.format(getString(
                                R.string.registration_hint_selrofen_password),
                                getString(R.string.app_name))
                        fingerprintIcon.setVisible(false)
                    }
                }
                // Shown even when the data was just dropped. Its continue button calls
                // handleLoginButtonClicked, which with no migration data takes the ordinary
                // password login.
                SSOMigrationExplanationDialog.newInstance()
                        .show(supportFragmentManager, SSOMigrationExplanationDialog::class.simpleName)
            }
        }

        // The rows are rebuilt from scratch on every call, so repeated initializeUI calls do not
        // pile up duplicate entries. The reset and forgot-password buttons share one row.
        accessibilityHelper.clear()
        accessibilityHelper.addViewsRow(passwordInput)
        accessibilityHelper.addViewsRow(signInButton)
        accessibilityHelper.addViewsRow(resetButton, forgotPasswordButton)
    }

    /**
     * Mapping to New Onboarding flow
     */
    private fun initializeNewOnboardingAuthUI() {
        // Applies the same validity test as initializeUI, but as a boolean. It is false when there
        // is no migration data or when the account is already in SSO mode.
        val isSSOMigration = ssoMigrationData?.let {
            !isSSOMode && !it.companyID.isNullOrEmpty() &&
                    !it.keyData.isNullOrEmpty() &&
                    !it.recoveryData.isNullOrEmpty()
        } ?: false

        // Priority is migration first, then SSO mode, then the existing-account title.
        val title = when {
            isSSOMigration -> getString(R.string.registration_title_sso_migration)
            isSSOMode -> getString(R.string.newonboarding_sso_email_title)
            else -> getString(R.string.newonboarding_existing_email_title)
        }

        // Views are looked up by id inside authenticationScreen. The title appears in the toolbar
        // on tablets and in titleTextView on phones, never in both.
        with(authenticationScreen) {
            // toolbar
            with(findViewById<MaterialToolbar>(R.id.toolbar)) {
                setTitle(if (isTablet()) title else "")
                setNavigationOnClickListener { handleResetButtonClicked() }
            }
            // title
            with(findViewById<TextView>(R.id.titleTextView)) {
                text = title
                visibility = if (!isTablet()) View.VISIBLE else View.GONE
            }

            findViewById<TextView>(R.id.welcomeMessage).apply {
                text = getString(R.string.newonboarding_authentication_message, username)
                isVisible = !isSSOMode
            }

            findViewById<TextView>(R.id.passwordTitleLabel).apply {
                text = if (isSSOMode) getString(R.string.newonboarding_work_email_title)
                else getString(R.string.newonboarding_existing_email_input_title)
                isVisible = true
            }

            // In SSO mode the field is disabled and the username appears as its placeholder, so
            // the user sees which account will authenticate. During a migration the placeholder
            // asks for the app password.
            findViewById<TextInputLayout>(R.id.passwordInputLayout).apply {
                placeholderText = when {
                    isSSOMode -> username
                    isSSOMigration -> {
                        String.format(getString(R.string.registration_hint_selrofen_password),
                                getString(R.string.app_name))
                    }
                    else -> null
                }
                // The show-password toggle is offered only when a password can be typed.
                endIconMode = if (isSSOMode) TextInputLayout.END_ICON_NONE else TextInputLayout.END_ICON_PASSWORD_TOGGLE
            }

            findViewById<TextInputEditText>(R.id.passwordEditText).apply {
                isEnabled = !isSSOMode
                addTextChangedListener(KTextWatcher().apply {
                    afterTextChanged { text ->
                        if (!isSSOMode) {
                            validateInput(text?.toString())
                        }
                    }
                })
                // The button is found through the activity rather than authenticationScreen, and
                // Done acts as a click only while the button is enabled.
                setOnEditorActionListener { _, actionId, _ ->
                    val authenticationButton =
                            this@AuthenticationActivity.findViewById<Button>(R.id.authenticationButton)
                    if (actionId == EditorInfo.IME_ACTION_DONE && authenticationButton.isEnabled) {
                        authenticationButton.performClick()
                        true
                    } else {
                        false
                    }
                }
            }

            findViewById<ImageView>(R.id.authenticationFingerprintIcon).apply {
                isVisible = !isSSOMode && useBiometricIfAvailable
                ViewUtil.addAccessibilityClass(this, Button::class)

                setOnClickListener {
                    if (useBiometricIfAvailable) {
                        showBiometricPromptDialog()
                    }
                }
            }

            // Reads the username again from preferences instead of the username field, and passes
            // an empty string when none is stored.
            findViewById<SelrofenTextButton>(R.id.forgotPasswordSelrofenButton).apply {
                isVisible = !isSSOMode
                setOnClickListener {
                    val activityContext = this@AuthenticationActivity
                    val email = SharedPreferencesHelper
                            .getDefaultSharedPreferences(activityContext)
                            .getString("accountUsername", null)
                    startActivity(NewOnboardingActivity.intentForForgotPassword(activityContext, email ?: ""))
                }
            }

            findViewById<TextView>(R.id.agreementTextView).apply {
                text = SelrofenEnterpriseUtil.formatAWSTermsOfUse(context)
                movementMethod = LinkMovementMethod.getInstance()
                isVisible = !isSSOMode
            }

            // Starts enabled only in SSO mode, where there is no text to validate first. Both
            // local unlock and SSO reauthentication use the unlock label.
            findViewById<Button>(R.id.authenticationButton).apply {
                val buttonText = if (needsUserAuthentication || needsSSOAuthentication) {
                    R.string.registration_button_unlock
                } else {
                    R.string.dialog_button_continue
                }
                setText(buttonText)
                isEnabled = isSSOMode
                setOnClickListener { handleLoginButtonClicked() }
            }

            if (needsSSOAuthentication) {
                showError(getString(R.string.newonboarding_generic_error_sso_token_expired))
            }

            // Invalid migration data is dropped and an error is shown, but the explanation dialog
            // is still shown, matching initializeUI.
            if (ssoMigrationData != null && !isSSOMode) {
                if (!isSSOMigration) {
                    ssoMigrationData = null
                    showError(getString(R.string.sso_migration_error))
                }
                // Navigate to SSO Migration Explanation
                SSOMigrationExplanationDialog.newInstance()
                        .show(supportFragmentManager, SSOMigrationExplanationDialog::class.simpleName)
            }
        }
    }

    /**
     * Example: "" disables sign-in and removes the end drawable, while "a" enables it and shows
     * the tinted check mark. Any change also clears the current error through clearError.
     */
    private fun validateInput(text: String?) {
        clearError()

        val isValid = !text.isNullOrEmpty()
        val instructionDrawable = if (isValid) {
            ViewUtil.getDrawable(this, R.drawable.ic_check_mark, R.color.registration_s1)
        } else {
            null
        }

        signInButton.isEnabled = isValid
        passwordInput.apply {
            if (instructionDrawable != null) {
                setCompoundDrawablesWithIntrinsicBounds(null, null, instructionDrawable, null)
            } else {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    /**
     * KeyguardManager returns null when no secure lock screen is set up, so in that case nothing
     * is shown and the user stays on the password screen. On success the result comes back to
     * onActivityResult under REQUEST_SYSTEM_LOCK_SCREEN.
     */
    private fun showSystemLockScreen() {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(
                getString(R.string.app_name),
                getString(R.string.authentication_message)
        )

        if (intent != null) {
            Timber.i("Showing system lockscreen")
            startActivityForResult(intent, REQUEST_SYSTEM_LOCK_SCREEN)
        } else {
            Timber.e("Unable to show system lock screen, it is not set up properly")
        }
    }

    /**
     * Allowing device credentials lets the user fall back to the device PIN, pattern or password
     * inside the same prompt.
     */
    private fun showBiometricPromptDialog() {
        biometricPromptInstance?.let {
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.biometric_prompt_title))
                    .setSubtitle(getString(R.string.biometric_prompt_subtitle))
                    .setConfirmationRequired(false)
                    .setDeviceCredentialAllowed(true)
                    .build()
            it.authenticate(promptInfo)
        }
    }

    /**
     * Callbacks run on the main executor. A single unrecognised attempt and a terminal error, such
     * as a cancel, are only logged and leave the screen as it is. Only success moves on, through
     * onSecureLoginSuccess.
     */
    private fun createBiometricPrompt(): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onSecureLoginError(errString.toString())
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSecureLoginSuccess()
            }

            override fun onAuthenticationFailed() {
                onSecureLoginFail()
            }
        }
        return BiometricPrompt(this, executor, callback)
    }

    /**
     * Both dialog buttons share one listener, and only the positive button resets the app. SSO
     * mode picks a different warning text.
     */
    private fun handleResetButtonClicked() {
        val clickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (application as App).resetApp(AppResetReason.USER_RESET, true, true)
            }
        }

        val message = if (isSSOMode) {
            R.string.dialog_message_restore_application_signed_in_sso
        } else {
            R.string.dialog_message_restore_application_signed_in
        }

        val title = getString(R.string.pref_title_reset_device)
        val msg = getString(message)
        val positive = getString(R.string.dialog_button_reset)
        val negative = getString(R.string.dialog_button_cancel)
        showAlert(title, msg, false, positive, clickListener, negative, clickListener)
    }

    /**
     * Outside isMessengerBuild builds this click does nothing. Otherwise the user confirms, and
     * the app is reset with FORGOT_PASSWORD.
     */
    private fun handleForgotPasswordClicked() {
        if (!BuildUtils.isMessengerBuild()) {
            return
        }

        val clickListener = DialogInterface.OnClickListener { dialog, i ->
            dialog.dismiss()
            if (i == DialogInterface.BUTTON_POSITIVE) {
                (application as App).resetApp(AppResetReason.FORGOT_PASSWORD, true, true)
            }
        }

        val title = getString(R.string.registration_me_forgot_password_title)
        val msg = getString(R.string.registration_me_forgot_password_message, getString(R.string.app_name))
        val positive = getString(R.string.dialog_button_reset)
        val cancel = getString(R.string.button_cancel)
        showAlert(title, msg, false, positive, clickListener, cancel, clickListener)
    }

    /**
     * Central dispatcher, reached from the sign-in button, the Done key, the migration dialog, and
     * handleLoginResult through performClick. It first picks SSO mode or password mode, then the
     * step for the current flags.
     */
    private fun handleLoginButtonClicked() {
        clearError()
        dismissKeyboard()

        val isOnline = App.appContext.networkMonitor.isConnected()
        if (!isOnline) {
            // Offline, a login is refused when at most one attempt is left before suspension.
            // Example: 1 remaining blocks the attempt, while 2 lets it go ahead.
            val attemptsReached = LockoutUtil.getRemainingFailedAttemptsBeforeSuspension(this) <= 1
            if (attemptsReached) {
                showError(getString(R.string.error_last_attempt_offline_suspend))
                return
            }
        }

        // The branches are checked in order and the method returns afterwards, so SSO mode never
        // reads the password field. Network-configuration requests answer through the SSO
        // subscription into handleSSOResult.
        if (isSSOMode) {
            when {
                ssoMigrationData != null && ssoMigrationData!!.companyID.isNullOrEmpty() -> {
                    ssoMigrationData = null
                    showError(getString(R.string.sso_migration_error))
                }
                ssoMigrationData != null -> {
                    showProgressDialog()
                    val redirectUri = SelrofenEnterpriseUtil.generateSSOInternalAppRedirectURI()
                    ssoManager.retrieveNetworkConfiguration(ssoMigrationData!!.companyID!!,
                            redirectUri, username)
                }
                needsSSOAuthentication -> {
                    showProgressDialog()
                    val redirectUri = SelrofenEnterpriseUtil.generateSSOInternalAppRedirectURI()
                    ssoManager.retrieveNetworkConfiguration(ssoCompanyID, redirectUri, username)
                }
                needsUserAuthentication && useBiometricIfAvailable -> {
                    showBiometricPromptDialog()
                }
                needsUserAuthentication && useSystemLockScreen -> {
                    showSystemLockScreen()
                }
                // authenticateUserLocal returns a boolean. fastLogin runs only when it is true.
                // When it is false no branch matches, and nothing visible happens.
                sessionManager.authenticateUserLocal(SSOAuth()) -> {
                    fastLogin()
                }
            }
            return
        }

        // This is not an SSO verification login, so fetch the password first
        val password = passwordEnter
        if (password.isEmpty()) {
            showError(getString(R.string.error_invalid_password))
            return
        }

        when {
            // Runs on an io thread: it initialises registration with the migration key and
            // recovery data, then opens the session with the same password. An exception from
            // initialize is logged and counted as failure. On success the progress dialog stays up
            // while the SSO network configuration is fetched.
            ssoMigrationData != null -> {
                showProgressDialog(getString(R.string.dialog_message_logging_in))
                Observable.just(password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map { prePassword ->
                            val migrationData = ssoMigrationData!!
                            var result = false
                            try {
                                result = registrationManager.initialize(username, prePassword,
                                        migrationData.keyData!!, migrationData.recoveryData!!)
                            } catch (e: Exception) {
                                Timber.e(e)
                            }

                            if (result) {
                                result = sessionManager.login(prePassword)
                            }

                            result
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { success ->
                            when (success) {
                                true -> {
                                    // Migration data was verified, so proceed with SSO flow
                                    val companyID = ssoMigrationData?.companyID ?: ""
                                    val redirectUri = SelrofenEnterpriseUtil.generateSSOInternalAppRedirectURI()
                                    ssoManager.retrieveNetworkConfiguration(companyID, redirectUri, username)
                                }


                                false -> {
                                    dismissProgressDialog()
                                    showError(getString(R.string.error_invalid_password))
                                    LockoutUtil.incrementFailedLoginAttempt(this)
                                    val isLockoutReached = LockoutUtil.isMaxFailedLoginAttemptsReached(this)
                                    if (isLockoutReached) {
                                        SelrofenEnterpriseUtil.showAccountLockedDialog(this)
                                    } else {
                                        val remaining = LockoutUtil.getRemainingFailedAttempts(this)
                                        // Example: 3 remaining attempts show the warning dialog,
                                        // while 4 do not. When the maximum is reached, the locked
                                        // dialog is shown instead.
                                        if (remaining <= 3) {
                                            SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(this, remaining)
                                        }
                                    }
                                }
                            }
                        }
            }
            // Checks the password against the local session on an io thread. On success it goes on
            // to fastLogin or routeToApp, depending on needsServerAuthentication.
            needsUserAuthentication -> {
                showProgressDialog(getString(R.string.dialog_message_logging_in))
                Observable.just(password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .map { sessionManager.authenticateUserLocal(PasswordAuth(it)) }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { success ->
                            dismissProgressDialog()
                            when (success) {
                                true -> {
                                    if (needsServerAuthentication) {
                                        fastLogin()
                                    } else {
                                        routeToApp()
                                    }
                                }
                                false -> {
                                    showError(getString(R.string.error_invalid_password))
                                    // A failed local check counts as an attempt and also sends the
                                    // same password to RegistrationService, whose answer reaches
                                    // handleRegistrationResult. The lockout dialogs below run
                                    // right away and do not wait for that answer.
                                    LockoutUtil.incrementFailedLoginAttempt(this)

                                    // Validate the entered password with the server
                                    val password = passwordEnter
                                    val details = RegistrationDetails.Builder()
                                            .setUsername(username)
                                            .setPassword(password)
                                            .setSync(true)
                                            .setAppVersion(60460411L)
                                            .useDebugTag(false)
                                            .build()

                                    val validatePassword: () -> Unit = {
                                        RegistrationService.registerUser(this@AuthenticationActivity, details)
                                    }
                                    EventObservable(RegistrationService.Event::class.java)
                                            .execute(validatePassword)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(this::handleRegistrationResult, this::handleError)

                                    val isLockoutReached = LockoutUtil.isMaxFailedLoginAttemptsReached(this)
                                    if (isLockoutReached) {
                                        SelrofenEnterpriseUtil.showAccountLockedDialog(this)
                                    } else {
                                        val remaining = LockoutUtil.getRemainingFailedAttempts(this)
                                        if (remaining <= 3) {
                                            SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(this, remaining)
                                        }
                                    }
                                }
                            }
                        }
            }
            else -> {
                showProgressDialog(getString(R.string.dialog_message_logging_in))
                loginSubscriber = loginManager.login(LoginDetails(password))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleLoginResult, this::handleError)
            }
        }
    }

    private fun handleNetworkSettingsButtonClicked() {
        val intent = Intent(this, ServerConnectionActivity::class.java)
        startActivity(intent)
    }

    /**
     * LoginDetails with no arguments asks for a login from the cached session without a password.
     * The action is deferred while the activity is finishing, destroyed or has saved its state,
     * and onStart runs it once state is no longer saved.
     */
    internal fun fastLogin() {
        val action: () -> Disposable? = {
            Timber.i("Performing fast login function")
            showProgressDialog(getString(R.string.dialog_message_logging_in))
            loginManager.login(LoginDetails())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::handleLoginResult, this::handleError)
                    .also { loginSubscriber = it }
        }

        if (isFinishing || isDestroyed || supportFragmentManager.isStateSaved) {
            Timber.i("Delaying fast login")
            needsPendingFastLogin = true
        } else {
            action()
        }
    }

    /**
     * Sends the tokens it is given, which may be fresh ones from handleSSOResult or the ones saved
     * for after the key export. Its result goes to handleLoginResult like any other login.
     */
    private fun ssoLogin(accessToken: String, refreshToken: String?, idToken: String?) {
        showProgressDialog(getString(R.string.dialog_message_logging_in))
        loginSubscriber = loginManager.login(LoginDetails(ssoAccessToken = accessToken, ssoRefreshToken = refreshToken, ssoIDToken = idToken))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleLoginResult, this::handleError)
    }

    /**
     * The bypass flag is a static set before finishing. The return class is started only when this
     * screen was the real entry point, meaning logged out, migrating or reauthenticating with SSO.
     * Example: a plain local unlock just finishes and shows the activity underneath.
     */
    internal fun routeToApp() {
        // Automatically reauthenticate user into the app
        ValidSessionActivity.bypassReauthentication = true

        // The user is not fully logged out when we are prompting them for
        // user level or SSO authentication, so only then start the return class
        if (isUserLoggedOut || ssoMigrationData != null || needsSSOAuthentication) {
            // Falls back to the dashboard when the extra is missing or is not a Class.
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of that class and clears the
            // activities above it.
            val returnClass = intent?.getSerializableExtra("returnClass") as? Class<*>
                    ?: DashboardListActivity::class.java
            val returnBundle = intent?.getBundleExtra("returnBundle") ?: Bundle()
            Timber.i("Starting return class ${returnClass.simpleName} before closing auth screen")
            val returnIntent = Intent(this, returnClass).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtras(returnBundle)
            }
            startActivity(returnIntent)
        }
        finish()
    }

    /**
     * Also reached through the system lock-screen result path with the same FingerprintAuth
     * marker. Any successful device check is recorded this way before the flow continues.
     */
    private fun onSecureLoginSuccess() {
        Timber.i("Successfully validated using fingerprint")
        sessionManager.authenticateUserLocal(FingerprintAuth())
        if (needsServerAuthentication) {
            Timber.i("Performing fast login")
            fastLogin()
        } else {
            Timber.i("Routing user back to the app")
            routeToApp()
        }
    }

    private fun onSecureLoginFail() {
        Timber.e("Failed to validate using fingerprint")
    }

    private fun onSecureLoginError(errorMessage: String? = null) {
        Timber.e("Fatal error while handling fingerprint: $errorMessage")
    }

    /**
     * Dismisses the dialog first and then runs the same dispatcher as the sign-in button, so the
     * flow picks up the current migration state.
     */
    override fun onSSOMigrationExplanationContinueClicked(ssoMigrationExplanationDialog: SSOMigrationExplanationDialog) {
        ssoMigrationExplanationDialog.dismiss()
        handleLoginButtonClicked()
    }

    /**
     * The tokens were saved in handleSSOResult before the export fragment replaced the UI, so they
     * are the ones from that SSO authentication.
     */
    override fun onExportRecoveryKeyContinueClicked() {
        ssoLogin(ssoAccessToken, ssoRefreshToken, ssoIDToken)
    }

    /**
     * On success with the change-password flag it logs in again with the entered password. A
     * success without that flag matches no branch. A failure with no API code shows the event's
     * own message.
     */
    internal fun handleRegistrationResult(result: RegistrationService.Event) {
        runOnUiThread {
            when {
                result.success && result.details.isChangePassword -> {
                    // Password was successfully changed, login again to complete flow
                    showProgressDialog(getString(R.string.dialog_message_logging_in))
                    loginSubscriber = loginManager.login(LoginDetails(passwordEnter, true))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::handleLoginResult, this::handleError)
                }
                !result.success -> {
                    dismissProgressDialog()

                    when {
                        result.apiCode == null -> showError(result.errorMessage)
                        else -> {
                            if (result.apiCode.isError && result.apiCode.value == SelrofenAPICode.MAX_REGISTRATION_ATTEMPTS) {
                                showError(getString(R.string.authentication_apicode_14))
                            } else {
                                showError(result.apiCode.toString(this))
                            }

                            // For a bad username or password, both warnings can appear. The
                            // server's attemptsRemaining from 0 to 3 shows the suspension dialog,
                            // and a local remaining count of 3 or fewer then shows the lockout
                            // dialog.
                            when (result.apiCode.value) {
                                SelrofenAPICode.BAD_USERNAME_PASSWORD -> {
                                    if (LockoutUtil.isMaxFailedLoginAttemptsReached(this)) {
                                        SelrofenEnterpriseUtil.showAccountLockedDialog(this)
                                    } else {
                                        if (result.attemptsRemaining in 0L..3L) {
                                            SelrofenEnterpriseUtil.showSuspendAttemptsLeftDialog(this, result.attemptsRemaining)
                                        }
                                        val remaining = LockoutUtil.getRemainingFailedAttempts(this)
                                        if (remaining <= 3) {
                                            SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(this, remaining)
                                        }
                                    }
                                }
                                SelrofenAPICode.MAX_REGISTRATION_ATTEMPTS -> {
                                    val title = getString(R.string.dialog_title_warning)
                                    val message = getString(R.string.error_account_locked)
                                    showAlert(title, message, false)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The failure branches are checked in order, and the first match wins. Example: a result that
     * has both passwordChanged and needsReset goes to the server-reset branch and never reaches
     * the invalid-password branch.
     */
    internal fun handleLoginResult(result: LoginResult) {
        Timber.d("Received login result: $result")

        when {
            // Server Reset
            !result.success && result.passwordChanged && result.needsReset -> {
                runOnUiThread {
                    App.appContext.switchboard.disconnect()
                    showAlertDialog("", getString(R.string.msg_password_changed_externally),
                            true, getString(R.string.dialog_button_ok),
                            DialogInterface.OnClickListener { _, _ ->
                                (application as App).resetApp(AppResetReason.SERVER_RESET, true)
                            })
                }
            }
            // SSO Migration
            !result.success && result.ssoMigrationData != null -> {
                // If a migration is already under way, it retries through the dispatcher.
                // Otherwise it stores the server's migration data and rebuilds the UI, which asks
                // for the password and shows the explanation dialog.
                dismissProgressDialog()

                if (ssoMigrationData != null) {
                    handleLoginButtonClicked()
                } else {
                    Timber.i("User needs to migrate to SSO")
                    ssoMigrationData = result.ssoMigrationData
                    initializeUI()
                }
            }
            // WoA Change
            !result.success && (result.woaUnsupported || result.woaForceEnabled ||
                    result.woaUpdated || result.woaDisabled) -> {
                // Pending requests are cancelled and the switchboard is disconnected before the
                // alert, and confirming the alert restarts the app.
                App.appContext.networkClient.cancelRequests()
                App.appContext.switchboard.disconnect()

                runOnUiThread {
                    val message = when {
                        result.woaUnsupported -> getString(R.string.dialog_message_woa_unsupported)
                        result.woaDisabled -> getString(R.string.dialog_message_woa_disabled)
                        result.woaUpdated -> getString(R.string.dialog_message_woa_config_changed)
                        else -> getString(R.string.dialog_message_woa_force_enabled)
                    }
                    val title = getString(R.string.dialog_title_network_error)

                    showAlert(title, message, true, getString(R.string.dialog_button_ok),
                            DialogInterface.OnClickListener { _, _ ->
                                (application as App).restartApp()
                            })
                }
            }
            // SSO Credential expired
            !result.success && (result.apiCode.value == 56 || result.apiCode.value == 57) -> {
                // Codes 56 and 57 set the SSO flag, rebuild the UI and click sign-in in code. In
                // SSO mode that click fetches the network configuration. Otherwise it takes the
                // password path.
                needsSSOAuthentication = true
                initializeUI()
                signInButton.performClick()
            }
            // Invalid Password
            !result.success && (result.invalidPassword || result.passwordChanged) -> {
                // Only an invalid password counts as a failed attempt, and it also counts as an
                // offline attempt when there is no connection. The password is then sent for
                // registration with the change-password flag, so a success in
                // handleRegistrationResult logs in again.
                if (result.invalidPassword) {
                    LockoutUtil.incrementFailedLoginAttempt(this)

                    if (!App.appContext.networkMonitor.isConnected()) {
                        LockoutUtil.incrementFailedOfflineLoginAttempt(this)
                    }
                }

                val password = passwordEnter
                val details = RegistrationDetails.Builder()
                        .setUsername(username)
                        .setPassword(password)
                        .setSync(true)
                        .setChangePassword(true)
                        .useDebugTag(false)
                        .setAppVersion(60460411L)
                        .build()

                val validatePassword: () -> Unit = {
                    RegistrationService.registerUser(this@AuthenticationActivity, details)
                }
                EventObservable(RegistrationService.Event::class.java)
                        .execute(validatePassword)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleRegistrationResult, this::handleError)
            }
            else -> {
                runOnUiThread {
                    when {
                        result.success -> {
                            Timber.i("Routing back into app after login completed")
                            routeToApp()
                        }
                        else -> {
                            dismissProgressDialog()

                            // Failure messages in priority order: the max-attempts text, then the
                            // API code's own text, then the result's message, then a generic
                            // unknown error.
                            when {
                                result.apiCode.isError && result.apiCode.value == SelrofenAPICode.MAX_REGISTRATION_ATTEMPTS ->
                                    showError(getString(R.string.authentication_apicode_14))
                                result.apiCode.isError -> showError(result.apiCode.toString(this))
                                result.errorMessage.isNotEmpty() -> showError(result.errorMessage)
                                else -> showError(getString(R.string.api_error_unknown))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A result arrives in one of three shapes. An auth intent with auth data launches browser
     * authentication. A success without them carries tokens. Any other result is a failure.
     */
    internal fun handleSSOResult(result: OIDCResult) {
        when {
            result.success && result.authIntent != null && result.authData != null -> {
                // With more than one browser the user picks one. The chosen package is pinned both
                // on the outer intent and on the nested "authIntent" extra, so the whole redirect
                // stays in that browser.
                if (result.availableBrowsers.size > 1) {
                    Timber.i("Prompting user which browser to use for SSO login")

                    // Navigate the user to choose which browser to use for authentication
                    dismissProgressDialog()
                    AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_title_select_browser))
                            .setAdapter(BrowserInfoListAdapter(this, result.availableBrowsers)) { dialog, which ->
                                dialog.dismiss()

                                // Restrict the authentication intents to the chosen browser
                                val allowedPackageName = result.availableBrowsers[which].packageName
                                Timber.i("Redirecting to authentication screen using $allowedPackageName")
                                result.authIntent!!.setPackage(allowedPackageName)
                                result.authIntent!!.getParcelableExtra<Intent?>("authIntent")?.setPackage(allowedPackageName)

                                startActivityForResult(result.authIntent!!, REQUEST_OIDC_LOGIN)
                                showProgressDialog()
                            }.show()
                } else {
                    Timber.i("Redirecting to authentication screen")

                    // If this app is the only option to complete the authentication,
                    // configure its web view for it
                    val browserInfo = result.availableBrowsers.firstOrNull()
                    // When the only listed browser is this app itself, WebViewActivity is set up
                    // with the redirect URIs, domain and redirect URI from the auth data. With an
                    // empty list, firstOrNull gives null and the intent is started unchanged.
                    if (browserInfo?.packageName == packageName) {
                        result.authIntent?.getParcelableExtra<Intent?>("authIntent")?.let {
                            WebViewActivity.configure(
                                    applicationContext,
                                    it,
                                    SelrofenEnterpriseUtil.getSSOExternalAppRedirectUris(),
                                    listOf(result.authData!!.domain()),
                                    listOf(result.authData!!.redirectUri())
                            )
                        }
                    }
                    startActivityForResult(result.authIntent!!, REQUEST_OIDC_LOGIN)
                }
            }
            result.success -> {
                // A login without an access token cannot continue
                if (result.accessToken.isNullOrEmpty()) {
                    showError(getString(R.string.event_string_an_unknown_error_occurred))
                    return
                }

                if (!result.idToken.isNullOrEmpty()) {
                    val emailFromToken = decodeEmailFromIDToken(result.idToken, result.usernameField)

                    if (emailFromToken != null) {
                        /**
                         * If loggingWithUsername returns true, the authenticated username must be the user's selrofen username
                         * If the username with which the user initiated the sso auth is the same as the authenticated username
                         * Continue with the auth flow.
                         */
                        // Checks for statement loggingWithUsername
                        val isUsernameConfigured = SelrofenCore.isEnterprise() && SelrofenCore.getDeviceConfig()?.usernameMode === UsernameMode.USERNAME

                        // Checks for statement loggingWithEmail
                        val isEmailEnabled = if (isUsernameConfigured || !username.contains("@"))
                            emailFromToken.substringBefore("@").equals(username, ignoreCase = true)
                        else
                            emailFromToken.equals(username, ignoreCase = true)

                        // On a mismatch the error names the identifier that was compared, the app
                        // and the stored username, and the login stops. When the ID token or its
                        // field is missing, this check is skipped.
                        if (!isEmailEnabled) {
                            dismissProgressDialog()

                            val appName = getString(R.string.app_name)

                            // Checks for statement loggingWithEmail
                            val userIdentifier = if (isUsernameConfigured || !username.contains("@"))
                                emailFromToken.substringBefore("@")
                            else
                                emailFromToken

                            val errorMessage = getString(R.string.error_sso_email_not_provisioned, userIdentifier, appName, username)
                            showError(errorMessage)
                            return
                        }
                    }
                }

                when {
                    // This is an SSO conversion of an account that is not in SSO mode
                    !isSSOMode && ssoMigrationData != null -> {
                        Timber.i("Converting user cached data to SSO")

                        when {
                            ssoMigrationData!!.companyID.isNullOrEmpty() -> {
                                SelrofenBugReporter.report(Exception("CompanyID was missing during migration"), Severity.ERROR)
                                ssoMigrationData = null
                                initializeUI()
                            }
                            else -> {
                                Timber.i("Updating companyID to ${ssoMigrationData!!.companyID}")

                                // Save the companyID to the SSO shared preferences
                                SharedPreferencesHelper
                                        .getSharedPreferences(this, "sso")
                                        .edit()
                                        .putString("networkIdentifier", ssoMigrationData!!.companyID)
                                        .commit()


                                // Clear the existing caches since this was a local user account
                                SelrofenFileCache.clearStorageKeys(this)
                                SelrofenFileCache.clearCachedKeys(this)
                                SelrofenFileCache.saveCachedKeys(this)

                                val session = SelrofenSession.getActiveSession()

                                session!!.account.rootStorageKeys = registrationManager.generateRootKeys()


                                // Store tokens in case the user needs to export their key
                                ssoAccessToken = result.accessToken!!
                                ssoRefreshToken = result.refreshToken
                                ssoIDToken = result.idToken

                                // The existing views are removed so the export fragment is the
                                // only content. Its continue button calls
                                // onExportRecoveryKeyContinueClicked, which logs in with the
                                // tokens saved just above.
                                if (ssoMigrationData?.showRecoveryKey == true) {
                                    // Show the recovery key export screen when it is required
                                    dismissProgressDialog()
                                    container.removeAllViews()
                                    supportFragmentManager.beginTransaction()
                                            .replace(R.id.container,
                                                    ExportMasterKeyFragment.create(registrationManager.generateRecoveryKey()),
                                                    ExportMasterKeyFragment::class.simpleName)
                                            .commit()
                                } else {
                                    ssoLogin(result.accessToken!!, result.refreshToken, result.idToken)
                                }
                            }
                        }
                    }
                    // This is an SSO migration for an account already in SSO mode
                    isSSOMode && ssoMigrationData != null -> {
                        Timber.i("Updating companyID to ${ssoMigrationData!!.companyID}")
                        SharedPreferencesHelper
                                .getSharedPreferences(this, "sso")
                                .edit()
                                .putString("networkIdentifier", ssoMigrationData!!.companyID)
                                .commit()
                        Timber.i("Logging in with new SSO tokens")
                        ssoLogin(result.accessToken!!, result.refreshToken, result.idToken)
                    }
                    else -> {
                        Timber.i("Logging in with new SSO tokens")
                        ssoLogin(result.accessToken!!, result.refreshToken, result.idToken)
                    }
                }
            }
            // Failure messages in priority order: the max-attempts text, then any API code's text,
            // then the error message, then a generic error. The progress dialog is dismissed
            // first.
            !result.success -> {
                dismissProgressDialog()
                when {
                    result.apiCode?.isError ?: false &&
                            result.apiCode?.value == SelrofenAPICode.MAX_REGISTRATION_ATTEMPTS -> {
                        showError(getString(R.string.authentication_apicode_14))
                    }
                    result.apiCode != null -> showError(result.apiCode!!.toString(this))
                    !result.errorMessage.isNullOrEmpty() -> showError(result.errorMessage!!)
                    else -> showError(getString(R.string.event_string_an_unknown_error_occurred))
                }
            }
        }
    }

    /**
     * Every error is logged and the progress dialog is dismissed. IllegalStateException, and every
     * error in production variants, are not sent to the bug reporter.
     */
    internal fun handleError(throwable: Throwable) {
        Timber.e(throwable)
        dismissProgressDialog()
        if (throwable is IllegalStateException || BuildUtils.isProductionVariant()) {
            return
        }
        SelrofenBugReporter.report(throwable)
    }

    /**
     * Splits the token on '.', decodes the second segment as Base64 into UTF-8 JSON, and returns
     * the requested field or null. Example: a token with no '.' gives one segment and returns
     * null. A payload that is not JSON makes the JSONObject constructor throw JSONException, which
     * this method does not catch.
     */
    private fun decodeEmailFromIDToken(idToken: String?, fieldName: String): String? {
        idToken ?: return null

        val jwtTokenEncoded = idToken.split('.')
        if (jwtTokenEncoded.size < 2) {
            return null
        }

        val jwtBody = String(Base64Utils.fromBase64(jwtTokenEncoded[1]), Charsets.UTF_8)
        Timber.d("Decoded json: $jwtBody")
        val json = JSONObject(jwtBody)
        return if (json.has(fieldName)) {
            json.getString(fieldName)
        } else null
    }

    /**
     * Reads the field afresh on every access. The server re-checks and the second login after a
     * password change use whatever the field holds at that moment.
     */
    private val passwordEnter: String
        get() = passwordInput.text.toString()
}
