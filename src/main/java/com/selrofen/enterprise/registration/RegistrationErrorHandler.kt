/*
 * Passes any error raised during registration to the activity's handleError.
 */
package com.selrofen.enterprise.registration

class RegistrationErrorHandler(private val activity: AuthenticationActivity) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        activity.handleError(throwable)
    }

}
