/*
 * Binds a fixed list of mention candidates to recycled rows that show an avatar, a highlighted
 * name and an alias, and passes taps to the click listener. Setting searchTerm rebinds every row
 * so the highlighting follows the current query. The special all-members entry gets a text avatar
 * instead of a profile image.
 */
package com.selrofen.enterprise.chat.mentions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.TextDrawable
import com.selrofen.enterprise.util.highlightText
import com.selrofen.enterprise.util.ViewUtil
import kotlin.properties.Delegates

class MentionsAdapter(private val context: Context, private val mentions : List<UserMention>,
                      private val clickListener: MentionClickListener): RecyclerView.Adapter<UserMentionViewHolder>() {
    private val selfUser: SelrofenUserInterface by lazy { SelrofenUser.getSelfUser() }
    private val highlightColor by lazy { ViewUtil.getAttributeColor(context, R.attr.search_highlight_color) }

    /**
     * Any assignment, even of the same value, triggers a rebind of every row; it starts empty, so
     * nothing is highlighted at first.
     */
    var searchTerm: String by Delegates.observable("") {
        _, _, _ -> notifyItemRangeChanged(0, itemCount)
    }

    override fun getItemCount(): Int {
        return mentions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserMentionViewHolder {
        return UserMentionViewHolder(parent)
    }

    override fun onBindViewHolder(holder: UserMentionViewHolder, position: Int) {
        val mention = mentions[position]
        // The all-members sentinel id has no user to look up, so that row gets a gray text avatar
        // instead.
        if (mention.suggestibleId != UserMention.MENTION_ID_ALL) {
            val user = SelrofenUser.getUserWithID(mention.suggestibleId)
            ViewUtil.setupProfileImageView(context, null, holder.avatarView, holder.userDeletedBadge, user)
        } else {
            val drawable = TextDrawable(context.getString(R.string.notification_mention_all), holder.avatarView)
            // Border, fill and drawable are set explicitly because the holder may be recycled from
            // a user row.
            holder.avatarView.apply {
                borderWidth = 0
                fillColor = ContextCompat.getColor(context, R.color.profile_gray)
                setImageDrawable(drawable)
                invalidate()
            }
        }

        holder.usernameText.apply {
            text = mention.primaryName.highlightText(this@MentionsAdapter.context, selfUser,
                    this@MentionsAdapter.highlightColor, searchTerm = searchTerm)
        }

        holder.aliasText.apply {
            text = mention.alias.highlightText(this@MentionsAdapter.context, selfUser,
                    this@MentionsAdapter.highlightColor, searchTerm = searchTerm)
            // INVISIBLE rather than GONE keeps the row's layout the same when the alias would only
            // repeat the name.
            if (mention.primaryName == mention.alias) {
                visibility = View.INVISIBLE
            } else {
                visibility = View.VISIBLE
            }
        }

        // The position is read when the tap happens, not captured at bind time, so the listener
        // gets the item the row shows then.
        holder.itemView.setOnClickListener { clickListener.onMentionClicked(mentions[holder.adapterPosition]) }
    }
}
