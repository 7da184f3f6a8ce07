/*
 * Gives every enterprise registration fragment a router taken from the host it attaches to, and
 * fails at attach time when that host does not implement EnterpriseRegistrationRouter.
 */
package com.selrofen.enterprise.registration.ent

import android.content.Context
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.registration.router.EnterpriseRegistrationRouter

abstract class BaseEnterpriseRegistrationFragment : BaseFragment() {

    /**
     * Assigned only in onAttach, so reading it before attachment throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var router: EnterpriseRegistrationRouter

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EnterpriseRegistrationRouter) {
            router = context
        } else {
            throw IllegalStateException("Parent Context must implement EnterpriseRegistrationRouter")
        }
    }

}
