/*
 * Inflates the header row and looks up its title and subtitle text views once, when the holder is
 * created.
 */
package com.selrofen.enterprise.status

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

class UserStatusHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    parent.inflate(R.layout.layout_user_status_header)
) {
    val headerText: TextView = itemView.findViewById(R.id.headerText)
    val subtitleText: TextView = itemView.findViewById(R.id.subtitleText)
}
