package com.selrofen.registration

/**
 * A single sign-on step failed (authorization, token exchange or configuration); the message is
 * meant for the user.
 */
class SSOException(message: String) : Exception(message)
