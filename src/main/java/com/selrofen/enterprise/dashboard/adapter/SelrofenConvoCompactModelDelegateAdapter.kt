/*
 * Turns a compact conversation model into one dashboard row. onCreateViewHolder inflates the row
 * layout and sends click and long click to the listener, and onBindViewHolder fills the row. A
 * full bind runs all four bind helpers. A partial bind reads the payload as lists of diff actions
 * and reruns only the helpers those actions name. Each helper writes only its own views, so any
 * subset of them can run, in any order.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.adapters.SelrofenConvoInterfaceViewHolder
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.getPublicVisibleText

import timber.log.Timber

/**
 * Draws a conversation of the compact dashboard list: avatar, title, last message, its date and
 * the unread count.
 */
class SelrofenConvoCompactModelDelegateAdapter(
        private val context: Context,
        dashboardAdapter: DelegateRecyclerAdapter,
        private val clickListener: SelrofenConvoModelClickListener
) : DelegateAdapter<SelrofenConvoInterfaceViewHolder, SelrofenConvoCompactModel>(dashboardAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup): SelrofenConvoInterfaceViewHolder {
        val viewHolder = SelrofenConvoInterfaceViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.layout_dashboard_item, parent, false))

        // The item is fetched through getItem(viewHolder) only when the click happens, because the
        // holder exists before any item is bound to it and is later reused for other items.
        viewHolder.itemView.setOnClickListener { clickListener.onSelrofenConvoModelClicked(getItem(viewHolder)) }
        viewHolder.itemView.setOnLongClickListener {
            clickListener.onSelrofenConvoModelLongClicked(getItem(viewHolder))
            // Returning true consumes the long press, so no plain click fires after it.
            true
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoCompactModel, payload: List<Any>) {
        // An empty payload means a full bind, such as a newly shown row or a change sent without a
        // payload, so every part of the row is drawn.
        if (payload.isEmpty()) {
            bindSender(holder, item)
            bindTitle(holder, item)
            bindLastMessage(holder, item)
            bindUnreadMessageCount(holder, item)
        } else {
            // Every payload entry must be a list of diff actions. For example, [MESSAGE,
            // UNREAD_MESSAGE_COUNT] redraws the last message and then the count. An action not
            // matched by the when does nothing.
            payload.forEach { actions ->
                (actions as List<*>).forEach { action ->
                    when (action) {
                        DashboardAdapterDiffAction.TITLE -> bindTitle(holder, item)
                        DashboardAdapterDiffAction.SENDER -> bindSender(holder, item)
                        // MESSAGE and UPDATE_DATE share one helper because it writes both the date
                        // and the message text.
                        DashboardAdapterDiffAction.MESSAGE,
                        DashboardAdapterDiffAction.UPDATE_DATE -> bindLastMessage(holder, item)
                        // Both unread actions redraw the same count view, since this row has no
                        // separate mention marker.
                        DashboardAdapterDiffAction.UNREAD_MESSAGE_COUNT,
                        DashboardAdapterDiffAction.UNREAD_MENTION_COUNT -> bindUnreadMessageCount(holder, item)
                    }
                }
            }
        }
    }

    private fun bindSender(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoCompactModel) {
        // The avatar and the deleted-user image are both drawn from item.sender.
        ViewUtil.setupProfileImageView(context, null, holder.userAvatarView, holder.userDeletedImage, item.sender)
    }

    private fun bindTitle(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoCompactModel) {
        holder.roomTitleText.text = item.title
    }

    private fun bindLastMessage(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoCompactModel) {
        try {
            // A null date or null message becomes an empty string, so a recycled row does not keep
            // the previous conversation's text. If formatting throws, the error is logged and any
            // view not yet set keeps its old text.
            holder.lastMessageDateText.text = item.updateDate ?: ""
            holder.lastMessageContentText.text = item.lastMessage?.getPublicVisibleText(context) ?: ""
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    private fun bindUnreadMessageCount(holder: SelrofenConvoInterfaceViewHolder, item: SelrofenConvoCompactModel) {
        // INVISIBLE, unlike GONE, keeps the count's space in the layout. The last argument tells
        // ViewUtil whether the room is a private chat.
        if (item.hasUnreadMessages) {
            holder.unreadMessageCountView.visibility = View.VISIBLE
            ViewUtil.setupMessageCountView(context, holder.unreadMessageCountView, item.unreadMessageCount, item.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT)
        } else {
            holder.unreadMessageCountView.visibility = View.INVISIBLE
        }
    }
}
