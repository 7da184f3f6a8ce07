/*
 * Declares a sealed base type for notification events.
 */
package com.selrofen.enterprise.notifications

sealed class NotificationEvent
