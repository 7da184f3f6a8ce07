/*
 * Base for the registration screens. It binds to the hosting Registration on attach and wires an
 * optional back button and background when the view is created. It also supplies shared
 * validation, error display, app reset and provisioning routing helpers. Subclasses read and write
 * the shared registrationData and provisionUserDetails through the registration handle, which
 * exists only once onAttach has run. Navigation goes through the inherited router.
 */
package com.selrofen.enterprise.registration

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.registration.router.RegistrationRoutingFragment
import timber.log.Timber

/**
 * Concrete screens extend this and override the open handlers for back, reset, forgot password and
 * the legacy responses as they need.
 */
abstract class BaseRegistrationFragment : RegistrationRoutingFragment() {

    //a simple data container for registration data
    data class RegistrationData(
            var transactionID: String? = null,
            var username: String = "",
            var password: String = "",
            var companyID: String = "",
            var rootKeys: ByteArray = byteArrayOf(),
            var recoveryKey: String = "",
            var recoveryData: String = "",
            var ssoAccessToken: String = "",
            var ssoRefreshToken: String = "",
            var ssoIDToken: String = "",
            var showMasterRecoveryKey: Boolean = true,
            var isMigrating: Boolean = false,
            var isResetting: Boolean = false
    )

    companion object {
        const val MIN_PASSWORD_LENGTH = 8
        const val MAX_USERNAME_LENGTH = 15
    }

    //handle to the parent context, which must implement Registration
    protected lateinit var registration: Registration

    /**
     * Built with the registration tint on first access and reused after that. Because of the
     * context!!, that first access must happen while the fragment is attached, or it throws.
     */
    protected val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_s1)
    }

    protected fun getMinimalUsernameLength(): Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call leaves layouts without a backButton unchanged. Clicks go through the
        // overridable handleFragmentBackButtonClicked.
        this.view!!.findViewById<ImageView>(R.id.backButton)?.setOnClickListener { handleFragmentBackButtonClicked() }
        // Phones on enterprise builds get the portrait sheet colour behind their content. Tablets
        // and other builds keep the layout's own background, and a missing backgroundCover is
        // skipped.
        if (!isTablet() && BuildUtils.isEnterpriseBuild()) {
            view.findViewById<View>(R.id.backgroundCover)?.setBackgroundResource(R.color.registration_sheet_bg_portrait)
        }
    }

    // Legacy response hooks; no-op by default
    open fun handleProvisionUserLegacyResponse(event: ProvisionUserService.Event) {}
    open fun handleRegisterUserLegacyResponse(event: RegistrationService.Event) {}

    //stores the provisioning step and routes to the next screen
    protected fun routeToNextProvisionStep(step: Int?) {
        // A null step is stored as -1, so currentStep holds a number after this call. For example,
        // routeToNextProvisionStep(null) stores -1 and takes the -1 branch below.
        registration.provisionUserDetails.currentStep = step ?: -1
        // Only -1 leads to another screen. Any other step is still stored but only logged, so the
        // user stays on the current screen.
        when (registration.provisionUserDetails.currentStep) {
            -1 -> {
                when (registration.registrationData.isMigrating) {
                    // A migrating user goes to login with true passed. Otherwise the stored
                    // provisioning details are handed on to password validation.
                    true -> router.routeToLogin(true) // Migrating a legacy user
                    false -> {
                        router.routeToPasswordValidation(registration.provisionUserDetails)
                    }
                }
            }
            else -> {
                Timber.e("Unsupported provisioning screen: $step")
            }
        }
    }

    /**
     * Funnels errors into showError, so a subclass that overrides showError changes how both are
     * shown. The base shows a toast.
     */
    fun handleError(errorMessage: String) {
        showError(errorMessage)
    }

    override fun showError(errorMessage: String) {
        showToast(errorMessage)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Because registration is lateinit, nothing may use it before this runs. A host that does
        // not implement Registration fails here with a clear message.
        registration = context as? Registration ?: throw IllegalArgumentException("Parent context must implement Registration")
    }

    protected open fun handleFragmentBackButtonClicked() {
        // Does nothing while detached, since activity is null then.
        activity?.let {
            it.onBackPressed()
        }
    }

    protected open fun handleResetAppClicked() {
        // One listener serves both buttons. Every click dismisses the dialog, and only the
        // positive button resets the app and restarts it.
        val listener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (context!!.applicationContext as App).resetApp(restartAfter = true)
            }
        }

        showAlert(
                title = getString(R.string.button_reset_application),
                message = getString(R.string.dialog_message_restore_application),
                modal = true,
                positiveText = getString(R.string.dialog_button_reset),
                positiveListener = listener,
                negativeText = getString(R.string.dialog_button_cancel),
                negativeListener = listener)
    }

    protected open fun handleForgotPasswordClicked() {
        router.routeToAccountResetConfirmation()
    }

    /**
     * Username validation utility.
     * Delegates to the shared core username rules.
     */
    protected fun validateUsername(username: String): Boolean = CoreUtils.validateUsername(username)

    /**
     * matches() requires the whole string to fit the pattern, not just a part of it.
     */
    protected fun validateEmail(email: String): Boolean = SelrofenEnterpriseUtil.EMAIL_REGEX_PATTERN.matcher(email).matches()

    /**
     * Password validation utility.
     * Registration requires at least MIN_PASSWORD_LENGTH characters; otherwise any non-empty string passes.
     */
    protected fun validatePassword(password: String, isRegistration: Boolean = false): Boolean = if (isRegistration) {
        // count() counts UTF-16 chars. For example, the 7-character "abc1234" fails here yet
        // passes the non-registration check, while "abc12345" passes both.
        password.count() >= MIN_PASSWORD_LENGTH
    } else {
        password.count() > 0
    }
}
