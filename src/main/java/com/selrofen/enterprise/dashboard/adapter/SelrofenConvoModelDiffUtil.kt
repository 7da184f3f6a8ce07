/*
 * Decides how RecyclerView's DiffUtil updates a list of SelrofenConvoModel conversations. Rows
 * count as the same item when their vGroupID matches. They count as unchanged only when they share
 * a class and every listed field is equal. DiffUtil calls areItemsTheSame first, then
 * areContentsTheSame on matched pairs, and getChangePayload only for pairs whose contents differ.
 * The payload names the display areas that changed, so a bind can update just those parts.
 */
package com.selrofen.enterprise.dashboard.adapter

import androidx.recyclerview.widget.DiffUtil

class SelrofenConvoModelDiffUtil : DiffUtil.ItemCallback<SelrofenConvoModel>() {

    /**
     * vGroupID is the item's identity, so a conversation whose fields all change still animates as
     * an update rather than a removal and insertion.
     */
    override fun areItemsTheSame(oldItem: SelrofenConvoModel, newItem: SelrofenConvoModel): Boolean = oldItem.vGroupID == newItem.vGroupID

    override fun areContentsTheSame(oldItem: SelrofenConvoModel, newItem: SelrofenConvoModel): Boolean {
        // Different SelrofenConvoModel subclasses never count as equal, even with the same field
        // values.
        if (oldItem::class.java != newItem::class.java) return false
        if (oldItem.vGroupID != newItem.vGroupID) return false
        if (oldItem.roomType != newItem.roomType) return false
        if (oldItem.title != newItem.title) return false
        if (oldItem.hasOONUsers != newItem.hasOONUsers) return false
        if (oldItem.updateDate != newItem.updateDate) return false
        if (oldItem.unreadMessageCount != newItem.unreadMessageCount) return false
        if (oldItem.unreadMentionCount != newItem.unreadMentionCount) return false
        if (oldItem.lastUpdateTimestamp != newItem.lastUpdateTimestamp) return false
        if (oldItem.senderServerIDHash != newItem.senderServerIDHash) return false
        if (oldItem.senderName != newItem.senderName) return false
        if (oldItem.senderAvatar != newItem.senderAvatar) return false
        if (oldItem.lastMessage != newItem.lastMessage) return false
        if (oldItem.messageSize != newItem.messageSize) return false
        return true
    }

    override fun getChangePayload(oldItem: SelrofenConvoModel, newItem: SelrofenConvoModel): Any? {
        val differences = mutableListOf<DashboardAdapterDiffAction>()
        if (oldItem.title != newItem.title)
            differences += DashboardAdapterDiffAction.TITLE
        if (oldItem.hasOONUsers != newItem.hasOONUsers)
            differences += DashboardAdapterDiffAction.USERS
        if (oldItem.updateDate != newItem.updateDate)
            differences += DashboardAdapterDiffAction.UPDATE_DATE
        if (oldItem.unreadMessageCount != newItem.unreadMessageCount)
            differences += DashboardAdapterDiffAction.UNREAD_MESSAGE_COUNT
        if (oldItem.unreadMentionCount != newItem.unreadMentionCount)
            differences += DashboardAdapterDiffAction.UNREAD_MENTION_COUNT
        // Any change to the sender's hash, name or avatar adds one SENDER entry; if the name and
        // avatar both change, the list still holds SENDER once.
        if (oldItem.senderServerIDHash != newItem.senderServerIDHash || oldItem.senderName != newItem.senderName || oldItem.senderAvatar != newItem.senderAvatar)
            differences += DashboardAdapterDiffAction.SENDER
        if (oldItem.lastMessage != newItem.lastMessage || oldItem.messageSize != newItem.messageSize)
            differences += DashboardAdapterDiffAction.MESSAGE
        // roomType and lastUpdateTimestamp have no action here, so a change to only those leaves
        // the list empty. The null payload then makes DiffUtil ask for a full rebind without
        // payloads.
        return if (differences.isEmpty()) null else differences
    }

}
