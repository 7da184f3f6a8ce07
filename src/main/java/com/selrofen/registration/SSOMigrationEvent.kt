package com.selrofen.registration

/**
 * Posted when the server asks this account to move to single sign-on.
 */
class SSOMigrationEvent
