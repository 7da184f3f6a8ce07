package com.selrofen.enterprise.base

import com.selrofen.registration.LoginResult

/**
 * Base DialogFragment for all dialogs that require a valid user session.
 */
abstract class ValidSessionDialogFragment: BaseDialogFragment() {

    /**
     * The user's session has changed.
     */
    open fun handleLoginResult(result: LoginResult) {
    }
}
