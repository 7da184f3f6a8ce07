/*
 * Caches the avatar, deleted-user image, username and alias views of one search result row, found
 * by id once when the holder is built.
 */
package com.selrofen.enterprise.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Layout holder for generic Selrofen users in search results
 */
open class SearchResultViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val avatarView: CircleImageView = itemView.findViewById(R.id.contact_row_userImage)
    val userDeletedImage: CircleImageView = itemView.findViewById(R.id.userDeletedImage)
    val usernameText: TextView = itemView.findViewById(R.id.contact_row_username)
    val aliasText: TextView = itemView.findViewById(R.id.contact_row_user_alias)

    /**
     * GONE rather than INVISIBLE, so the header and add-user icon take no space in any search row.
     */
    init {
        itemView.findViewById<View>(R.id.headerLayout).visibility = View.GONE
        itemView.findViewById<View>(R.id.add_user_icon).visibility = View.GONE
    }
}
