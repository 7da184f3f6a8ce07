package com.selrofen.enterprise.registration.router

/**
 * Routes shared by the messenger and enterprise registration flows.
 */
interface SharedRegistrationRouter {

    /**
     * Starts over from the build's launch screen.
     */
    fun reset()

    /**
     * Shows the login screen.
     *
     * @param useSSO True to sign in through SSO instead of a password.
     */
    fun routeToLogin(useSSO: Boolean = false)

    /**
     * Asks the user to confirm resetting the account (forgot password).
     */
    fun routeToAccountResetConfirmation()
}
