/*
 * Outcome of applying a pending device backup; each restore flag defaults to false.
 */
package com.selrofen.networking.requests

data class DeviceBackupResult(
    val success: Boolean,
    val restoredContactBackup: Boolean = false,
    val restoredConvoBackup: Boolean = false,
    val restoredMessages: Boolean = false
)
