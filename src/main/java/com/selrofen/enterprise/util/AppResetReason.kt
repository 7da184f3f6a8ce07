package com.selrofen.enterprise.util

/**
 * Why the app data is being reset.
 */
enum class AppResetReason {
    /** The server asked for the reset, e.g. the account or device is gone. */
    SERVER_RESET,
    /** The user chose to reset the app. */
    USER_RESET,
    /** The user reset the app because the password was forgotten. */
    FORGOT_PASSWORD
}
