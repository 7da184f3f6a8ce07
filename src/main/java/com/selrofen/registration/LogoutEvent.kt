package com.selrofen.registration

/**
 * Posted when the server ends the session (the switchboard's auth token no longer matches): the
 * user must be logged out.
 */
class LogoutEvent
