package com.selrofen.enterprise.base

import com.selrofen.registration.LoginResult

/**
 * Base Fragment for all fragments that require a valid user session.
 */
abstract class ValidSessionFragment: BaseFragment() {

    /**
     * The user's session has changed.
     */
    open fun handleLoginResult(result: LoginResult) {
    }

}
