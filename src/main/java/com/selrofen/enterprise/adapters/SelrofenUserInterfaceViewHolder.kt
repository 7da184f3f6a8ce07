/*
 * Caches the subviews of one contact row so a RecyclerView adapter can bind user data without
 * repeated lookups, and hides two of them when the holder is created.
 */
package com.selrofen.enterprise.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

import de.hdodenhof.circleimageview.CircleImageView

class SelrofenUserInterfaceViewHolder constructor(layout:View) : RecyclerView.ViewHolder(layout) {
    val avatarView = itemView.findViewById<CircleImageView>(R.id.contact_row_userImage)
    val userDeletedImage = itemView.findViewById<CircleImageView>(R.id.userDeletedImage)
    val usernameText = itemView.findViewById<TextView>(R.id.contact_row_username)
    val aliasText = itemView.findViewById<TextView>(R.id.contact_row_user_alias)
    val addUserIcon = itemView.findViewById<ImageView>(R.id.add_user_icon)

    /**
     * Every new holder starts with the header and add-user icon gone; binding code must set them
     * visible again to show them.
     */
    init {
        itemView.findViewById<View>(R.id.headerLayout).visibility = View.GONE
        itemView.findViewById<View>(R.id.add_user_icon).visibility = View.GONE
    }
}
