/*
 * Fills one user row inside an error card with the profile image, display names, bot and moderator
 * labels, and network status, and wires the profile click. The shown name falls back to the alias
 * when the primary name is missing or blank. The alias line appears only when it adds something
 * different.
 */
package com.selrofen.enterprise.messages.errors

import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.setVisible

import de.hdodenhof.circleimageview.CircleImageView

class MessageErrorUserViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {

    fun bind(user: SelrofenUserInterface, isConvoMod: Boolean, fragmentManager: FragmentManager? = null) {
        val context = itemView.context
        val profileImage = itemView.findViewById<CircleImageView>(R.id.userProfileImage)
        val userDeletedIcon = itemView.findViewById<CircleImageView>(R.id.userDeletedIcon)
        ViewUtil.setupProfileImageView(context, fragmentManager, profileImage, userDeletedIcon, user,
                false, false)
        // Example: a primaryName of null or "  " with alias "sam" shows "sam" as the primary name,
        // and the next line then hides the alias as a duplicate.
        val primary = user.primaryName.orEmpty().ifBlank { user.userAlias }
        val alias = user.userAlias.takeUnless { it == primary || it.isNullOrBlank() }
        itemView.findViewById<TextView>(R.id.userPrimaryNameTextView).text = primary
        itemView.findViewById<TextView>(R.id.userAliasTextView).text = alias
        // Visibility follows the computed alias, so a view reused from an earlier bind hides a
        // stale alias.
        itemView.findViewById<TextView>(R.id.userAliasTextView).setVisible(alias != null)
        itemView.findViewById<TextView>(R.id.botLabel).setVisible(user.isBot)
        // Moderator status is decided by the caller and passed in, not read from the user.
        itemView.findViewById<TextView>(R.id.moderatorLabel).setVisible(isConvoMod)
        itemView.findViewById<TextView>(R.id.userNetworkTextview).apply {
            ViewUtil.setupUserNetworkStatusWithHidden(this, user)
        }
        ViewUtil.setupProfileClickListener(fragmentManager, itemView, user)
    }

}
