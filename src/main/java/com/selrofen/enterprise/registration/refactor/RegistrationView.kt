package com.selrofen.enterprise.registration.refactor

import android.content.DialogInterface
import android.content.Intent
import com.selrofen.enterprise.base.BaseView

interface RegistrationView: BaseView {
    /** Starts the onboarding flow. */
    fun routeToOnboardingFlow()
    /**
     * Starts the ATO verification flow.
     *
     * @param deviceStrings : The strings for the current device.
     * @param password : The password entered by the user.
     */
    fun routeToAtoVerification(deviceStrings: java.util.ArrayList<String>, password: String)
    /**
     * remainingAttempts is passed as given, and no range is enforced at this level.
     */
    fun showInvalidAttemptsBeforeLockoutDialog(remainingAttempts: Int)
    fun showMaxPasswordAttemptsReachedDialog()
    fun showInvalidAttemptsBeforeResetDialog(remainingAttempts: Int)
    fun showEmailAtoVerification()
    /**
     * These default bodies only show a toast, so a view that supports SSO must override each one.
     */
    fun launchSSOAuthentication(authenticationIntent: Intent) {
        // The intent is ignored here.
        showToast("SSO is not supported in this app")
    }

    fun showSSOEmailConfirmationPopup() {
        showToast("SSO is not supported in this app")
    }
    /** Starts the existing SSO account flow. */
    fun routeToExistingSSOAccountFlow() {
        showToast("SSO is not supported in this app")
    }
    /** Starts the login with SSO flow. */
    fun routeToSSOLoginFlow() {
        showToast("SSO is not supported in this app")
    }
    fun routeToSaveRecoveryKeyFlow() {
        showToast("SSO is not supported in this app")
    }
    /** Resets the registration. */
    fun resetRegistration()
}
