/*
 * Notification of sync state; the counters and average process time default to zero.
 */
package com.selrofen.networking.websockets

data class SyncEvent(
    val isSyncing: Boolean,
    val pendingMessages: Long = 0,
    val messagesDownloaded: Long = 0,
    val averageProcessTime: Double = 0.0
) : SwitchboardNotification()
