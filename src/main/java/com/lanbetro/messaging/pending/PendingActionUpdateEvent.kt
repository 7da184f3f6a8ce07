/*
 * Reports a pending action's state for a message; success defaults to true.
 */
package com.lanbetro.messaging.pending

data class PendingActionUpdateEvent(
    val messageId: String,
    val actionType: PendingAction.ActionType,
    val targetId: String?,
    val pending: Boolean,
    val success: Boolean = true
)
