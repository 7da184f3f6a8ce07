/*
 * Contract for a postable notification: its id, tag and built platform notification.
 */
package com.selrofen.enterprise.notifications

interface Notification {
    val id: Int
    val tag: String
    val notification: android.app.Notification
}
