/*
 * Binds conversation rows in a delegate-driven list, where each row shows an avatar, a title, the
 * last user-visible message with its date, and an unread count. onCreateViewHolder inflates the
 * row and sends clicks and long-clicks to the listener. onBindViewHolder then runs the four open
 * bind steps in order, and a subclass can override any of them. Private chats take their avatar
 * and title from the one-to-one user, while other rooms use the last message's sender or the room
 * name. The self user fills in when no such user exists.
 */
package com.selrofen.enterprise.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.getPublicVisibleText
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper

import timber.log.Timber

open class SelrofenConvoInterfaceDelegateAdapter(private val context: Context, adapter: DelegateRecyclerAdapter, private val clickListener: SelrofenConvoInterfaceClickListener, private val userProfileClickHelper: UserProfileClickHelper)
    : DelegateAdapter<SelrofenConvoInterfaceViewHolder, SelrofenConvoInterface>(adapter) {

    // Fallback user shown when a convo has no other user to display
    private val selfUser: SelrofenUserInterface by lazy { SelrofenUser.getSelfUser() }

    override fun onCreateViewHolder(parent: ViewGroup): SelrofenConvoInterfaceViewHolder {
        val viewHolder = SelrofenConvoInterfaceViewHolder(parent.inflate(R.layout.layout_dashboard_item))

        // The item is looked up from the holder when the click happens, not captured here, because
        // RecyclerView reuses the holder for other items.
        viewHolder.itemView.setOnClickListener { clickListener.onSelrofenConvoInterfaceClicked(getItem(viewHolder)) }
        viewHolder.itemView.setOnLongClickListener {
            clickListener.onSelrofenConvoInterfaceLongClicked(getItem(viewHolder))
            // Returning true consumes the long press, so no regular click fires after it.
            true
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoInterface, payload: List<Any>) {
        bindUserAvatar(holder, item)
        bindTitle(holder, item)
        bindLastMessage(holder, item)
        bindUnreadMessageCount(holder, item)
    }

    open fun bindUserAvatar(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoInterface) {
        // Example: a group room with no visible message, or whose last message has no sender,
        // falls back to selfUser.
        val user = when (item.roomType) {
            SelrofenConvo.RoomType.PRIVATE_CHAT -> item.oneToOneUser?.user
            else -> item.lastUserVisibleMessage?.sender
        } ?: selfUser

        ViewUtil.setupProfileImageView(
            context,
            if (user.isSelf) null else userProfileClickHelper.fragmentManager,
            holder.userAvatarView,
            holder.userDeletedImage,
            user
        )
    }

    open fun bindTitle(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoInterface) {
        holder.roomTitleText.text = item.let {
            when (item.roomType) {
                SelrofenConvo.RoomType.PRIVATE_CHAT -> (it.oneToOneUser?.user ?: selfUser).primaryName
                else -> item.name
            }
        }
    }

    open fun bindLastMessage(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoInterface) {
        // An exception from date formatting or visible-text extraction is logged and swallowed so
        // one message cannot break the bind; texts set before the failure stay as they are.
        try {
            item.lastUserVisibleMessage.let {
                if (it == null) {
                    // Both texts are cleared explicitly because a recycled holder would otherwise
                    // still show the previous row's message.
                    holder.lastMessageDateText.text = ""
                    holder.lastMessageContentText.text = ""
                } else {
                    holder.lastMessageDateText.text = SelrofenMessage.getDateForLastMessage(context, it, false)
                    holder.lastMessageContentText.text = it.getPublicVisibleText(context)
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    open fun bindUnreadMessageCount(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoInterface) {
        val messageCount = item.unreadMessageCount
        // Example: a count of 3 shows and fills the badge, while 0 or any negative count hides it.
        val hasUnreadMessages = messageCount > 0

        if (hasUnreadMessages) {
            holder.unreadMessageCountView.visibility = View.VISIBLE
            ViewUtil.setupMessageCountView(context, holder.unreadMessageCountView, messageCount, item.isPrivateChat)
        } else if (!hasUnreadMessages) {
            // INVISIBLE keeps the badge's space, so the row layout does not shift between read and
            // unread states.
            holder.unreadMessageCountView.visibility = View.INVISIBLE
        }
    }

}
