/*
 * Notification carrying the vGroupID of a device sync.
 */
package com.selrofen.networking.websockets

data class DeviceSyncEvent(val vGroupID: String) : SwitchboardNotification()
