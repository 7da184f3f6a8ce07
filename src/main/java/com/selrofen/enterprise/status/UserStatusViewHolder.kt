/*
 * Inflates one user status row and keeps references to its username and alias texts and its
 * confirm and reject buttons, which the delegate adapter rewrites on every bind.
 */
package com.selrofen.enterprise.status

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

class UserStatusViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    parent.inflate(R.layout.layout_user_status)
) {
    val usernameText: TextView = itemView.findViewById(R.id.usernameText)
    val aliasText: TextView = itemView.findViewById(R.id.aliasText)
    val confirmButton: Button = itemView.findViewById(R.id.confirmButton)
    val rejectButton: Button = itemView.findViewById(R.id.rejectButton)
}
