/*
 * Notification carrying a code, a hide flag and a device type.
 */
package com.selrofen.networking.websockets

data class AtoEvent(val code: String, val hideRequest: Boolean, val deviceType: Int) : SwitchboardNotification()
