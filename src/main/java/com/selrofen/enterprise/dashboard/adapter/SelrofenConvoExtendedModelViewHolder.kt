/*
 * Holds the views of one extended dashboard row, inflating the extended item layout from the
 * parent and handing that view to the base view holder. Each property looks up its view by ID
 * lazily through bindView on first read, so a layout missing one of these IDs fails only when that
 * property is accessed.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import de.hdodenhof.circleimageview.CircleImageView

import kotterknife.bindView

/**
 * parent is used only for inflation; the holder keeps no field for it.
 */
class SelrofenConvoExtendedModelViewHolder(parent: ViewGroup): SelrofenConvoModelViewHolder(
    parent.inflate(R.layout.layout_dashboard_item_extended)
) {

    val userAvatar: CircleImageView by bindView(R.id.userIcon)

    val userVerificationIcon: CircleImageView by bindView(R.id.userVerifiedIcon)

    val roomTitleText: TextView by bindView(R.id.roomTitle)

    val lastMessageText: TextView by bindView(R.id.lastMessageText)

    val lastMessageDate: TextView by bindView(R.id.lastMessageDate)

    val unreadMessagesIcon: CircleImageView by bindView(R.id.messageCount)

    val unreadMentionsIcon: CircleImageView by bindView(R.id.mentionIndicator)

    val callMessageIcon: ImageView by bindView(R.id.callMessageIcon)

    val callMessageTitle: TextView by bindView(R.id.callMessageTitle)

    val callMessageDescription: TextView by bindView(R.id.callMessageDescription)

    /**
     * Typed as plain View, so whatever widget the layout uses for the call button fits.
     */
    val callActionButton: View by bindView(R.id.callButton)

    val botLabel : View by bindView(R.id.bot_label)
}
