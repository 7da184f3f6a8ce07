package com.selrofen.enterprise.registration.refactor.pro

import com.selrofen.enterprise.registration.refactor.RegistrationView

/**
 * Interface defining the view callbacks for Pro Registration operations
 */
interface ProRegistrationView : RegistrationView{

    /**
     * Routes the user to the new user flow
     */
    fun routeToNewUserFlow()

    /**
     * Routes an existing user to the login flow for their account
     */
    fun routeToExistingUserFlow()

    /**
     * Routes a new user to the Create a New Network Page
     */
    fun routeToCreateNewNetworkFlow()

    /**
     * Route the user to the Invite Code screen to enter an invite code
     * in order to join an existing network.
     */
    fun routeToInviteCodeScreen()

    /**
     * Shows a popup indicating that the user's email confirmation
     * message was sent.
     */
    fun showEmailConfirmationPopup()

    /**
     * Shows a popup indicating that the user's account already exists.
     */
    fun showAccountAlreadyExistsPopup()

    /**
     * Routes the user to the 2FA Email Validation Screen from Registration
     */
    fun routeToEmail2FAScreen()

    /**
     * Routes the user to the 2FA Phone Confirmation Screen from Registration
     */
    fun routeToPhone2FAScreen()

    /**
     * Routes the user to create a password to fully finish the signup
     * process.
     */
    fun routeToPasswordCreationScreen()

}
