/*
 * Gives registration fragments a router taken from the host context on attach, and throws
 * IllegalArgumentException when that context is not a RegistrationRouter.
 */
package com.selrofen.enterprise.registration.router

import android.content.Context
import com.selrofen.enterprise.base.BaseFragment

abstract class RegistrationRoutingFragment : BaseFragment() {

    lateinit var router: RegistrationRouter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RegistrationRouter) {
            router = context
        } else {
            throw IllegalArgumentException("Parent Context must implement Router")
        }
    }

}
