/*
 * Wraps a LoginResult as a NotificationEvent. Being a data class, two events holding equal results
 * compare equal.
 */
package com.selrofen.enterprise.notifications

import com.selrofen.registration.LoginResult

data class LoginCompletedNotificationEvent(val loginResult: LoginResult) : NotificationEvent()
