/*
 * Value event pairing a code string with a hideRequest flag.
 */
package com.selrofen.enterprise.notifications

data class AtoVerifyNotificationEvent(val code: String, val hideRequest: Boolean) : NotificationEvent()
