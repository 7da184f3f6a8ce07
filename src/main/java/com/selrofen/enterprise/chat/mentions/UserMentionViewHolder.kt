/*
 * Inflates one mention row and keeps references to its name, alias, avatar and deleted-badge
 * views, so the adapter can fill them on each bind without looking them up again.
 */
package com.selrofen.enterprise.chat.mentions

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Every id must exist in this layout, because the fields are non-null.
 */
class UserMentionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_mentions_user)) {
    val usernameText: TextView = itemView.findViewById(R.id.contact_row_username)
    val aliasText: TextView = itemView.findViewById(R.id.contact_row_user_alias)
    val avatarView: CircleImageView = itemView.findViewById(R.id.contact_row_userImage)
    val userDeletedBadge: CircleImageView = itemView.findViewById(R.id.deleted_image_badge)
}
