/*
 * Notification with flags for showing a prompt and content sync support.
 */
package com.selrofen.networking.websockets

data class DeviceAddEvent(val showPrompt: Boolean, val supportsContentSync: Boolean) : SwitchboardNotification()
