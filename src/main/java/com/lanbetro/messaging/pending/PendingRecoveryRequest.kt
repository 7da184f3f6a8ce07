/*
 * Carries the vGroup, message and sender IDs for a pending recovery.
 */
package com.lanbetro.messaging.pending

data class PendingRecoveryRequest(val vGroupID: String, val messageID: String, val senderUserID: String, val senderAppID: String)
