package com.selrofen.registration

/**
 * Posted when the switchboard asks an SSO user to migrate; the open screen logs in again in the
 * background.
 */
class SSOMigrationEvent
