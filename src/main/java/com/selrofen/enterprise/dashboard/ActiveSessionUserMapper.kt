/*
 * Maps a SessionManager to the user of its active session, for use as an RxJava map function.
 */
package com.selrofen.enterprise.dashboard

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.session.SessionManager

import io.reactivex.rxjava3.functions.Function

object ActiveSessionUserMapper:Function<SessionManager,SelrofenUserInterface>{

    override fun apply(sessionManager: SessionManager):SelrofenUserInterface {
        // The !! throws NullPointerException when no session is active, which errors the stream.
        return sessionManager.activeSession!!.user
    }
}
