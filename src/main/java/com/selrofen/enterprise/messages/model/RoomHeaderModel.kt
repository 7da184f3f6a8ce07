/*
 * Holds the fields of a room header and compares all of them for equality, while hashing only the
 * group ID.
 */
package com.selrofen.enterprise.messages.model

class RoomHeaderModel(
        val vGroupID: String,
        val title: String,
        val description: String?,
        val ttl: Long,
        val bor: Long,
        val isMaster: Boolean,
        val onlyMaster: Boolean
        ) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoomHeaderModel) return false

        if (vGroupID != other.vGroupID) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (ttl != other.ttl) return false
        if (bor != other.bor) return false
        if (isMaster != other.isMaster) return false
        if (onlyMaster != other.onlyMaster) return false

        return true
    }

    /**
     * Only vGroupID feeds the hash, so equal headers always share a hash, and headers of one group
     * that differ elsewhere collide but stay unequal.
     */
    override fun hashCode(): Int {
        return vGroupID.hashCode()
    }
}
