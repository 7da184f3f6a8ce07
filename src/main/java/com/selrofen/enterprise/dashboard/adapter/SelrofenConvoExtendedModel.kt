/*
 * Extended variant of the sealed conversation model that passes all thirteen properties straight
 * to the base constructor, so the base computes senderServerIDHash, senderName, senderAvatar and
 * messageSize from sender and lastMessage. Being a data class it also gets copy and componentN
 * over these properties, while equals and hashCode are sent back to the base versions.
 */
package com.selrofen.enterprise.dashboard.adapter

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser

data class SelrofenConvoExtendedModel(
        override val vGroupID: String,
        override val roomType: SelrofenConvo.RoomType,
        override val title: String,
        override val hasOONUsers: Boolean,
        override val pinned: Boolean,
        override val updateDate: String?,
        override val userCount: Int,
        override val unreadMessageCount: Int,
        override val unreadMentionCount: Int,
        override val lastUpdateTimestamp: Long,
        override val lastMessage: SelrofenMessageInterface?,
        override val users: List<SelrofenConvoUser>,
        override val sender: SelrofenUserInterface) : SelrofenConvoModel(
            vGroupID = vGroupID,
            roomType = roomType,
            title = title,
            hasOONUsers = hasOONUsers,
            pinned = pinned,
            updateDate = updateDate,
            userCount = userCount,
            unreadMessageCount = unreadMessageCount,
            unreadMentionCount = unreadMentionCount,
            lastUpdateTimestamp = lastUpdateTimestamp,
            lastMessage = lastMessage,
            users = users,
            sender = sender
) {

    // Equality stays based on the conversation ID only, as defined in the base class
    override fun equals(other: Any?): Boolean {
        // Without this override the data class would generate field-by-field equality, so a
        // refreshed snapshot with new unread counts would stop matching the old one.
        return super.equals(other)
    }

    /**
     * Kept paired with equals: two models with the same vGroupID hash alike whatever their title
     * or counts, so sets and maps treat them as one entry.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }
}
