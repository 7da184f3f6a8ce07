/*
 * Holds the views of one conversation row: avatar, deleted-user image, title, unread-count badge,
 * last message text and date. They are found by id once per holder, so each bind reuses them
 * without repeating the lookups.
 */
package com.selrofen.enterprise.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import de.hdodenhof.circleimageview.CircleImageView

open class SelrofenConvoInterfaceViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val userAvatarView: CircleImageView = itemView.findViewById(R.id.userIcon)
    val userDeletedImage: CircleImageView = itemView.findViewById(R.id.userDeletedImage)
    val roomTitleText: TextView = itemView.findViewById(R.id.roomTitle)
    val unreadMessageCountView: CircleImageView = itemView.findViewById(R.id.messageCount)
    val lastMessageContentText: TextView = itemView.findViewById(R.id.lastMessageText)
    val lastMessageDateText: TextView = itemView.findViewById(R.id.lastMessageDate)
}
