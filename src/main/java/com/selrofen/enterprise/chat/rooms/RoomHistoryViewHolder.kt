/*
 * Shared base for room history rows. The constructor inflates the given layout into the parent
 * without attaching it, as RecyclerView requires. Each field is bound to a child view id, so every
 * layout passed in must contain all of these ids.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import de.hdodenhof.circleimageview.CircleImageView
import kotterknife.bindView

/**
 * Subclasses choose the row layout, and this base class only exposes the shared child views.
 */
abstract class RoomHistoryViewHolder(parent: ViewGroup, @LayoutRes layout: Int)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

    val roomHistoryLayout by bindView<RelativeLayout>(R.id.roomHistoryLayout)

    val avatarView by bindView<CircleImageView>(R.id.contactUserImage)

    val userDeletedImage by bindView<CircleImageView>(R.id.userDeletedImage)

    val contactUsername by bindView<TextView>(R.id.contactUsername)

    val dateText by bindView<TextView>(R.id.dateText)

    val controlMessageText by bindView<TextView>(R.id.controlMessageText)

    val controlMessageDetailLayout by bindView<RelativeLayout>(R.id.controlMessageDetailLayout)
    
}
