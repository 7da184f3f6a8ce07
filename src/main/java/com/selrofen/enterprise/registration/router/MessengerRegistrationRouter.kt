package com.selrofen.enterprise.registration.router

interface MessengerRegistrationRouter : SharedRegistrationRouter {

    /**
     * Shows the messenger entry screen. The activity shows it without a back stack entry.
     */
    fun routeToMessengerLaunch()

    /**
     *  Launch the Messenger Registration Flow
     */
    fun routeToMessengerRegistration()


    /**
     * Launch the agree and continue screen.
     *
     * @param useSSO True if SSO registration flow.
     */
    fun routeToAgreeAndContinue(useSSO: Boolean)

}
