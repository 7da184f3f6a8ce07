/*
 * Lists the users who left one reaction, binding each row with the adapter-wide reactionId and
 * listener. The page holder in MessageReactionViewPagerAdapter sets both fields before each
 * submitList.
 */
package com.selrofen.enterprise.chat.reaction

import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.lanbetro.interfaces.SelrofenUserInterface

class MessageReactionUsersAdapter : ListAdapter<SelrofenUserInterface, MessageReactionUserViewHolder>(USER_DIFF_CALLBACK) {
    var listener: ReactionUserListener? = null
    /**
     * Read only when a row binds, so rows bound before the page holder sets it get the empty id.
     */
    var reactionId: String = ""

    companion object {
        val USER_DIFF_CALLBACK: DiffUtil.ItemCallback<SelrofenUserInterface> = object : DiffUtil.ItemCallback<SelrofenUserInterface>() {
            override fun areItemsTheSame(oldItem: SelrofenUserInterface, newItem: SelrofenUserInterface): Boolean {
                // Rows are matched by serverIdHash, so a user who stays in the list keeps their
                // row across submits.
                return oldItem.serverIdHash == newItem.serverIdHash
            }

            override fun areContentsTheSame(oldItem: SelrofenUserInterface, newItem: SelrofenUserInterface): Boolean {
                // Always false, so every user found in both the old and new lists is rebound on
                // each submit, picking up name or status changes.
                return false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageReactionUserViewHolder = MessageReactionUserViewHolder(parent)

    override fun onBindViewHolder(holder: MessageReactionUserViewHolder, position: Int) {
        val user = getItem(position)
        holder.bindUser(reactionId, user, listener)
    }

    interface ReactionUserListener {
        fun onUserClicked(user: SelrofenUserInterface)
        fun onSelfUserDeleteClicked(reactionId: String)
    }
}
