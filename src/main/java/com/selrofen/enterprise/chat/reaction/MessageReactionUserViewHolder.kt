/*
 * Builds and binds one row of a reaction's user list, showing the user's profile image, display
 * name, alias and network status. Taps on the row and on its delete icon are passed to the
 * listener that MessageReactionUsersAdapter hands in on each bind.
 */
package com.selrofen.enterprise.chat.reaction

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil

import kotlinx.android.synthetic.main.item_reaction_user.view.*

class MessageReactionUserViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reaction_user, parent, false)) {
    fun bindUser(reactionId: String, user: SelrofenUserInterface, listener: MessageReactionUsersAdapter.ReactionUserListener?) {
        with(itemView) {
            val context = context
            ViewUtil.setupProfileImageView(
                context, null, userProfileImage, deletedUserImage,
                user, false, false)
            val fullName = user.primaryName.takeIf { !it.isNullOrBlank() } ?: user.userAlias
            val alias = user.userAlias
            userFullName.text = fullName
            userAlias.text = alias
            userAlias.setVisible(fullName != alias && !alias.isNullOrBlank())
            // Only the self user's row shows the delete icon, and its click reports the reactionId
            // rather than the user.
            deleteIcon.setVisible(user.isSelf)
            deleteIcon.setOnClickListener {
                listener?.onSelfUserDeleteClicked(reactionId)
            }
            // A disabled view does not perform clicks, so tapping the self row never reaches
            // onUserClicked; only its delete icon responds.
            isEnabled = !user.isSelf
            setOnClickListener {
                listener?.onUserClicked(user)
            }
            ViewUtil.setupUserNetworkStatusWithHidden(userStatus, user)
        }
    }
}
