/*
 * Describes a call message: its state, display texts and optional meeting details. Equality and
 * hashing are written out so the meetingKey bytes count by content rather than by array identity,
 * which keeps hash codes equal for equal objects.
 */
package com.selrofen.enterprise.messages.model

data class CallMetaData(val state: CallState, val title: String, val status: String, val summary: String, val meetingID: String? = null, val meetingKey: ByteArray? = null, val meetingAddress: String? = null, val ipvSixAddress: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallMetaData) return false

        if (state != other.state) return false
        if (title != other.title) return false
        if (status != other.status) return false
        if (summary != other.summary) return false
        if (meetingID != other.meetingID) return false
        // The nullable contentEquals treats two null keys as equal and a null key against a
        // non-null one as different.
        if (!meetingKey.contentEquals(other.meetingKey)) return false
        if (meetingAddress != other.meetingAddress) return false
        if (ipvSixAddress != other.ipvSixAddress) return false

        return true
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + summary.hashCode()
        result = 31 * result + (meetingID?.hashCode() ?: 0)
        // A null key, like each other null optional field, adds 0 to the hash.
        result = 31 * result + (meetingKey?.contentHashCode() ?: 0)
        result = 31 * result + (meetingAddress?.hashCode() ?: 0)
        result = 31 * result + (ipvSixAddress?.hashCode() ?: 0)
        return result
    }
}
