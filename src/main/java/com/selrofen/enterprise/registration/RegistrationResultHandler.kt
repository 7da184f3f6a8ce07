/*
 * Delivers a registration result to the activity's handleLoginResult, the same handler that fast
 * login results use.
 */
package com.selrofen.enterprise.registration

import com.selrofen.registration.LoginResult

class RegistrationResultHandler(private val activity: AuthenticationActivity) : (LoginResult) -> Unit {

    override fun invoke(loginResult: LoginResult) {
        activity.handleLoginResult(loginResult)
    }

}
