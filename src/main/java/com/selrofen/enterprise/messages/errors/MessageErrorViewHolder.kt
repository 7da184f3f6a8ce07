/*
 * Binds one error card: its title, an optional description, up to two user rows and a "view all
 * members" button. Each user row is delegated to a MessageErrorUserViewHolder built once with this
 * holder. Users past the second are only reachable through the button. The button is shown only
 * when there are more than two users and an uploadError exists, and its click passes isInbox and
 * that uploadError to the handler.
 */
package com.selrofen.enterprise.messages.errors

import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper

class MessageErrorViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {

    /**
     * Both row holders are created once per card and reused on every bind.
     */
    private val errorUser1ViewHolder = MessageErrorUserViewHolder(itemView.findViewById(R.id.errorUser1))
    private val errorUser2ViewHolder = MessageErrorUserViewHolder(itemView.findViewById(R.id.errorUser2))

    fun bind(error: MessageError, profileClickHelper: UserProfileClickHelper, handler: MessageErrorClickListener) {
        itemView.findViewById<TextView>(R.id.errorTitleText).text = error.title
        itemView.findViewById<TextView>(R.id.errorDescriptionText).apply {
            // A blank description is turned into null, so the next line hides the view.
            text = error.description.takeUnless { it.isBlank() }
            setVisible(!text.isNullOrBlank())
        }
        val fragmentManager = profileClickHelper.fragmentManager
        // getOrNull yields null for lists shorter than two, and bindUserRow hides that row.
        bindUserRow(error.users.getOrNull(0), error.convoMods, errorUser1ViewHolder, fragmentManager)
        bindUserRow(error.users.getOrNull(1), error.convoMods, errorUser2ViewHolder, fragmentManager)
        itemView.findViewById<TextView>(R.id.viewAllMembersButton).apply {
            // The label counts all users. For example, 5 users format the string with 5, even
            // though two are already shown.
            text = context.getString(R.string.message_view_all_members, error.users.size)
            setVisible(error.users.size > 2 && error.uploadError != null)
        }
        // The listener is replaced on every bind and does nothing when uploadError is null.
        itemView.findViewById<TextView>(R.id.viewAllMembersButton).setOnClickListener {
            error.uploadError?.let { uploadError -> handler.onMessageErrorViewAllClicked(error.isInbox, uploadError) }
        }
    }

    private fun bindUserRow(user: SelrofenUserInterface?, convoMods: List<String>, row: MessageErrorUserViewHolder, fm: FragmentManager?) {
        // A user counts as a moderator when their serverIdHash is in convoMods.
        user?.let { row.bind(it, convoMods.contains(it.serverIdHash), fm) }
        // Visibility is set even for a null user, so a row filled by an earlier bind of this
        // recycled holder is hidden.
        row.itemView.setVisible(user != null)
    }

}
