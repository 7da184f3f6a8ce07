/*
 * Delivers a fast login result to the activity's handleLoginResult, which registration results
 * also use.
 */
package com.selrofen.enterprise.registration

import com.selrofen.registration.LoginResult

class FastLoginResultHandler(private val activity: AuthenticationActivity) : (LoginResult) -> Unit {

    override fun invoke(result: LoginResult) {
        activity.handleLoginResult(result)
    }

}
