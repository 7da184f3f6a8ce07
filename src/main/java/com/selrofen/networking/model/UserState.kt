package com.selrofen.networking.model

/**
 * Account state of a username as the server reports it under "userState".
 */
enum class UserState(val value: Int) {
    NOT_REGISTERED(0),
    REGISTERED_EMAIL(1),
    REGISTERED_SSO(2)
}
