package com.selrofen.registration

/**
 * Posted when the switchboard rejected the SSO tokens of this session; the user has to
 * authenticate through SSO again.
 */
class SSOTokenExpirationEvent
