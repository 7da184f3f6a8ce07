package com.selrofen.session

/**
 * This class can be used to authenticate a user.
 *
 * @property password: The password of the current user.
 */
data class PasswordAuth(val password: String) : SessionAuth()
