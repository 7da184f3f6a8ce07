package com.selrofen.registration

/**
 * An SSO sign-in step that failed; the message is shown to the user as it is.
 */
class SSOException(override val message: String) : Exception(message)
