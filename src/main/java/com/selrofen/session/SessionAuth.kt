package com.selrofen.session

/**
 * A way the user proves, on the device, that they may use the logged-in session.
 */
sealed class SessionAuth

/** The fingerprint reader accepted the user. */
class FingerprintAuth : SessionAuth()

/** The identity provider signed the user in again. */
class SSOAuth : SessionAuth()
