/*
 * RxJava predicate that passes a SessionManager only if isLoggedIn() is true when tested.
 */
package com.selrofen.enterprise.dashboard

import com.selrofen.session.SessionManager

import io.reactivex.rxjava3.functions.Predicate

object LoggedInSessionFilter :Predicate<SessionManager>{

    override fun test(sessionManager: SessionManager): Boolean {

                return sessionManager.isLoggedIn()
    }
}
