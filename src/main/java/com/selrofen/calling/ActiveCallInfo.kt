/*
 * Holds the details of one call the user is in: how to reach its host, the call key and
 * certificates, and whether this device started or joined it.
 */
package com.selrofen.calling

import com.lanbetro.selrofen.SelrofenConvo

/**
 * roomType defaults to the type derived from hostVGroupId when one is set, else from vGroupID.
 */
data class ActiveCallInfo(
    val vGroupID: String,
    val hostVGroupId: String?,
    val eventID: String,
    val startedCall: Boolean,
    val joinedCall: Boolean,
    val domain: String?,
    val isFederated: Boolean,
    val hostAddress: String?,
    val hostV6Address: String?,
    val callKey: ByteArray,
    val certs: List<String>,
    val messageID: String,
    val isInvite: Boolean,
    val callTimedOut: Boolean = false,
    val addedUsers: ArrayList<String> = arrayListOf(),
    val roomType: SelrofenConvo.RoomType = SelrofenConvo.getRoomTypeForVGroupID(hostVGroupId ?: vGroupID)
) {
    /**
     * Turns a pending call into an active one that this device joined rather than started;
     * callTimedOut, addedUsers and roomType take their defaults.
     */
    constructor(pendingCallInfo: PendingCallInfo) : this(
        vGroupID = pendingCallInfo.vGroupID,
        hostVGroupId = pendingCallInfo.hostVGroupId,
        eventID = pendingCallInfo.eventID,
        startedCall = false,
        joinedCall = true,
        domain = pendingCallInfo.domain,
        isFederated = pendingCallInfo.isFederated,
        hostAddress = pendingCallInfo.hostAddress,
        hostV6Address = pendingCallInfo.hostV6Address,
        callKey = pendingCallInfo.callKey,
        certs = pendingCallInfo.certs,
        messageID = pendingCallInfo.messageID,
        isInvite = pendingCallInfo.isInvite,
    )
}
