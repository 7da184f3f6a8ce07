package com.selrofen.registration

/**
 * Posted when the identity provider's sign-in is no longer valid: the user must sign in again.
 */
class SSOTokenExpirationEvent
