/*
 * Immutable record of a pending call's identifiers, host addresses, call key, certificates and
 * version.
 */
package com.selrofen.calling

import com.lanbetro.selrofen.SelrofenConvo

/**
 * roomType defaults to the type derived from hostVGroupId when it is set, else from vGroupID;
 * callKey is a ByteArray, so generated equals and hashCode compare it by reference.
 */
data class PendingCallInfo(val vGroupID: String, val hostVGroupId: String?, val eventID: String, val initiator: String, val domain: String?,
                           val isFederated: Boolean, val hostAddress: String, val hostV6Address: String, val callKey: ByteArray,
                           val certs: List<String>, val callVersion: Int, val messageID: String, val isInvite: Boolean,
                           val roomType: SelrofenConvo.RoomType = SelrofenConvo.getRoomTypeForVGroupID(hostVGroupId ?: vGroupID))
