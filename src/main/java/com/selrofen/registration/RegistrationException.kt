package com.selrofen.registration

/**
 * A registration step that failed locally; the message is shown to the user as it is.
 */
class RegistrationException(override val message: String) : Exception(message)
