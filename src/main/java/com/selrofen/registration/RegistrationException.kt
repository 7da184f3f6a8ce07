package com.selrofen.registration

/**
 * Registering an account or device failed; the message is meant for the user.
 */
class RegistrationException(message: String) : Exception(message)
