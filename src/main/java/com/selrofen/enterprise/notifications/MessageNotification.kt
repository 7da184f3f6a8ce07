/*
 * Contract for notifications whose displayed unread count can be updated.
 */
package com.selrofen.enterprise.notifications

interface MessageNotification {
    fun updateUnreadCount(unreadCount: Int)
}
