package com.selrofen.registration

/**
 * Posted when the server ended this session (the switchboard kicked the device because its auth
 * token no longer matches). Screens show the logged-out alert; in the background a notification.
 */
class LogoutEvent
