/*
 * Bundles packet bytes, the packet key, and recipient and outbox targets; generated equality
 * compares the arrays by reference.
 */
package com.selrofen.messaging

import com.selrofen.proto.SwitchboardProto

data class SelrofenComposeReceiptNew(val packet: ByteArray, val packetKey: ByteArray, val recipients: List<SwitchboardProto.SwitchboardMessage.AppTarget>, val outboxes: List<SwitchboardProto.SwitchboardMessage.AppTarget>) {
}
