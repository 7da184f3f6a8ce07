/*
 * Base dashboard conversation model whose identity is the group ID alone. The last four
 * constructor parameters default to values read from sender and lastMessage once at construction,
 * so they are stored copies that don't follow later changes to those objects; messageSize stays
 * null when there is no last message or no payload.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.graphics.Bitmap

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser

sealed class SelrofenConvoModel(
        open val vGroupID: String,
        open val roomType: SelrofenConvo.RoomType,
        open val title: String,
        open val hasOONUsers: Boolean,
        open val pinned: Boolean,
        open val updateDate: String?,
        open val userCount: Int,
        open val unreadMessageCount: Int,
        open val unreadMentionCount: Int,
        open val lastUpdateTimestamp: Long,
        open val lastMessage: SelrofenMessageInterface?,
        open val users: List<SelrofenConvoUser>,
        open val sender: SelrofenUserInterface,
        open val senderServerIDHash: String = sender.serverIdHash,
        open val senderName: String = sender.primaryName,
        open val senderAvatar: Bitmap? = sender.userImage,
        open val messageSize: Int? = lastMessage?.messagePayload?.size) {

    /**
     * Recomputed on each read from unreadMessageCount, so unread mentions alone (mentions 2,
     * messages 0) still give false.
     */
    val hasUnreadMessages: Boolean
        get() {
            return unreadMessageCount > 0
        }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is SelrofenConvoModel) {
            return false
        }
        // Subclass type and every other field are ignored, so an extended model equals any model
        // sharing its vGroupID.
        return vGroupID == other.vGroupID
    }

    /**
     * Hashes only vGroupID so that it stays consistent with equals.
     */
    override fun hashCode(): Int {
        return vGroupID.hashCode()
    }
}
