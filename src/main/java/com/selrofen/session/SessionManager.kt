package com.selrofen.session

import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenKeyPair

/**
 * Lifecycle: login() or createSession() creates the active Session. When the app is backgrounded,
 * the keys can be wrapped and the session cached. In that state isSessionCached() is true, and
 * restoreCachedSession() rebuilds the session from the wrapped salt and strong key.
 * canClearCachedSession() reports whether such a wrapping key exists. needsUserAuthentication()
 * covers local authentication through authenticateUserLocal(). needsServerAuthentication() assumes
 * the user already passed it and only the server is left to reach. Calls that return false signal
 * failure rather than throwing, so callers must check the result.
 */
interface SessionManager {
    /**
     * This method will get the activeSession or a currently cached session.
     */
    val activeSession: Session?

    /**
     * This will determine if the app is in the background or not.
     */
    val isBackground: Boolean

    /**
     * This method will determine if the session manager is logged in or not.
     *
     * @return True if the session manager has an active session, false otherwise.
     */
    fun isLoggedIn(): Boolean

    /**
     * This method will log out the user.
     */
    fun logout()

    /**
     * This method will login to the session manager with the given password.  If successful, the
     * session manager will create a Session object.
     *
     * @return True if the session manager was able to login, false otherwise.
     */
    fun login(password: String): Boolean

    /**
     * This method will determine if a wrapping key was previously created for the active session
     * and can then be used to restore the strong key and salt needed to generate the current session.
     *
     * @return True on success, false otherwise.
     */
    fun canClearCachedSession(): Boolean

    /**
     * This method will restore the salt/strong key pair from the wrapped keys that were created
     * when the user changed the app to a background state.  The information for the session will also
     * be restored by using the decrypted salt/strong id.
     *
     * @return True on successfully restoring a session, false otherwise.
     *
     */
    fun restoreCachedSession(): Boolean

    /**
     * This method will return true if the session manager has a cached session and requires the
     * user to login again to continue using the session.
     *
     * @return True if the session is cached and the user needs to login again to continue using the
     *          session. False otherwise.
     */
    fun isSessionCached(): Boolean

    /**
     * This method retrieves the network permissions and sets the logging state for the active
     * session.
     *
     * @param updateProxyImmediately: [Boolean] True to implement all changes immediately and false otherwise.
     *
     * @return True on success, false otherwise.
     */
    fun updateNetworkPermissions(
        config: String,
        updateProxyImmediately: Boolean,
    ): Boolean

    /**
     * This method will authenticate a user.
     *
     * @param auth: The authentication type used to determine which way we should
     *                      authenticate the account.
     */
    fun authenticateUserLocal(auth: SessionAuth): Boolean

    /**
     * Determines if the user needs to authenticate before they can use the session.
     *
     * @return True if the user is required to authenticate before using the session, false otherwise.
     */
    fun needsUserAuthentication(): Boolean

    /**
     * Determine if the client needs to attempt to authenticate with the server. The user
     * should already be authenticated to the client and only require server reachability
     * with the JNI client.
     *
     * @return True if the user needs to authenticate with the server, false otherwise.
     */
    fun needsServerAuthentication(): Boolean

    /**
     * Creates a session object.
     *
     * @param databaseKey: [String] The database key.
     * @param storageKeys: [ByteArray] The storage keys.
     * @param account: [SelrofenAccount] The associated account.
     * @param initialKeyPair: [SelrofenKeyPair] The initial key pair.
     *
     * @return [Boolean] True if the session was created successfully false otherwise.
     */
    fun createSession(
        databaseKey: String,
        storageKeys: ByteArray,
        account: SelrofenAccount,
        initialKeyPair: SelrofenKeyPair,
    ): Boolean
}
