package com.selrofen.networking

import com.selrofen.session.SessionManager

/**
 * Session headers taken from the session manager's active session; without a session the request
 * cannot be made and IllegalStateException is thrown.
 */
class SelrofenSessionHeaders(private val sessionManager: SessionManager) : SessionHeaders {

    private val session
        get() = sessionManager.activeSession ?: throw IllegalStateException("Not logged in")

    override val userID: String
        get() = session.usernameHash

    override val appID: String
        get() = session.appID

    override val deviceID: String
        get() = session.deviceID

    override val sessionID: Long
        get() = session.sessionID
}
