/*
 * Passes any error raised during fast login to the activity's handleError.
 */
package com.selrofen.enterprise.registration

class FastLoginErrorHandler(private val activity: AuthenticationActivity) : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        activity.handleError(throwable)
    }

}
