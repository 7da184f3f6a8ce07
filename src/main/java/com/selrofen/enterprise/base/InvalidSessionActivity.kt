package com.selrofen.enterprise.base

/**
 * Base of the screens that are shown without a logged-in session: sign-in, registration and the
 * settings reachable from there (server connection, app info). Unlike [ValidSessionActivity] it
 * does not send the user to authentication when there is no valid session.
 */
abstract class InvalidSessionActivity : BaseActivity()
