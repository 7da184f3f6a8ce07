/*
 * Holds, as one immutable value, the data tied to a single message in a group: its key bytes,
 * sender hashes, message type, timestamp and state key.
 */
package com.lanbetro.selrofen

data class SelrofenConvoRecoveryInfo(val vGroupID: String,
                                  val messageID: String,
                                  val messageKey: ByteArray,
                                  val senderUserIDHash: String,
                                  val senderAppIDHash: String,
                                  val msgType: Int,
                                  val timestamp: Long,
                                  val identifierStateKey: ByteArray)
