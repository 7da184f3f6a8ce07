package com.selrofen.enterprise.notifications

/**
 * Notification event for a device add request.
 */
data class DeviceAddRequestNotificationEvent(val showPrompt: Boolean, val supportsContentBackup: Boolean) : NotificationEvent()
