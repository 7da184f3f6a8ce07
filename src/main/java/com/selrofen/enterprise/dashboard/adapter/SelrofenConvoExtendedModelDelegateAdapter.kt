/*
 * Turns an extended conversation model into a dashboard row, using the same create-then-bind flow
 * as the compact adapter with a richer view holder. onCreateViewHolder sends row clicks, long
 * clicks and call-button clicks to the listener. onBindViewHolder runs all four bind helpers on a
 * full bind, or only those named by the payload's diff actions. bindLastMessage switches the row
 * between a markdown text line and a call card. It sets the visibility of every view of both
 * modes, so a reused holder never keeps the other mode's views showing.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup

import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgClass
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.call
import com.selrofen.enterprise.util.getPublicVisibleText
import com.selrofen.markdown.MarkdownRenderer

import timber.log.Timber

/**
 * Draws a conversation of the extended dashboard list: the compact row's parts plus the sender's
 * verification and bot marks, the last message with its markdown, the mention indicator and, when
 * the last message is a call, the call's card with a button to join a call still going on.
 */
class SelrofenConvoExtendedModelDelegateAdapter(
        private val context: Context,
        dashboardAdapter: DelegateRecyclerAdapter,
        private val clickListener: SelrofenConvoModelClickListener,
        private val markdownRenderer: MarkdownRenderer
) : DelegateAdapter<SelrofenConvoExtendedModelViewHolder, SelrofenConvoExtendedModel>(dashboardAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup): SelrofenConvoExtendedModelViewHolder {
        val viewHolder = SelrofenConvoExtendedModelViewHolder(parent)

        viewHolder.itemView.setOnClickListener { clickListener.onSelrofenConvoModelClicked(getItem(viewHolder)) }
        viewHolder.itemView.setOnLongClickListener {
            clickListener.onSelrofenConvoModelLongClicked(getItem(viewHolder))
            true
        }
        // The call button reports the row's current item. It is visible only when bindLastMessage
        // found a call that is still going on.
        viewHolder.callActionButton.setOnClickListener { clickListener.onCallButtonClicked(getItem(viewHolder)) }
        return viewHolder
    }

    override fun onBindViewHolder(holder: SelrofenConvoExtendedModelViewHolder, item: SelrofenConvoExtendedModel, payload: List<Any>) {
        // With an empty payload, everything is drawn.
        if (payload.isEmpty()) {
            bindSender(holder, item)
            bindTitle(holder, item)
            bindLastMessage(holder, item)
            bindUnreadCounts(holder, item)
        } else {
            // The payload list may hold several action lists when RecyclerView merges changes
            // before one bind. Each action reruns one helper, so a repeated action just redraws
            // the same views again.
            payload.forEach { actions ->
                (actions as List<*>).forEach { action ->
                    when (action) {
                        DashboardAdapterDiffAction.TITLE -> bindTitle(holder, item)
                        DashboardAdapterDiffAction.SENDER -> bindSender(holder, item)
                        // Both actions rerun bindLastMessage, which writes the date and the text
                        // or call card together.
                        DashboardAdapterDiffAction.MESSAGE,
                        DashboardAdapterDiffAction.UPDATE_DATE -> bindLastMessage(holder, item)
                        // Both unread actions rerun bindUnreadCounts, which sets the count and the
                        // mention marker in one pass.
                        DashboardAdapterDiffAction.UNREAD_MESSAGE_COUNT,
                        DashboardAdapterDiffAction.UNREAD_MENTION_COUNT -> bindUnreadCounts(holder, item)
                    }
                }
            }
        }
    }

    private fun bindSender(holder: SelrofenConvoExtendedModelViewHolder, item: SelrofenConvoExtendedModel) {
        // Unlike the compact row, no deleted-user image is passed here. The verification mark and
        // the bot label follow the sender's flags, and GONE frees their space when they are
        // hidden.
        ViewUtil.setupProfileImageView(context, null, holder.userAvatar, null, item.sender)
        holder.userVerificationIcon.visibility = if (item.sender.isVerified) View.VISIBLE else View.GONE
        holder.botLabel.visibility = if (item.sender.isBot) View.VISIBLE else View.GONE
    }

    private fun bindTitle(holder: SelrofenConvoExtendedModelViewHolder, item: SelrofenConvoExtendedModel) {
        holder.roomTitleText.text = item.title
    }

    private fun bindLastMessage(holder: SelrofenConvoExtendedModelViewHolder, item: SelrofenConvoExtendedModel) {
        // The date is set outside the try block, so it still shows if building the message text
        // throws.
        holder.lastMessageDate.text = item.updateDate ?: ""
        val lastMessage = item.lastMessage
        try {
            val text = lastMessage?.getPublicVisibleText(context) ?: ""
            // The call card needs a non-null last message of the call class. Any other class, or
            // no message at all, takes the text branch with an empty string. A call counts as
            // going on when it has start info but no summary yet, and only then is the join button
            // shown.
            if (lastMessage != null && lastMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
                // A call shows as its card instead of a line of text.
                val ongoing = lastMessage.call.hasStartInfo() && !lastMessage.call.hasSummary()
                // Each branch sets every view of both modes, because the same holder moves between
                // call rows and text rows.
                holder.lastMessageText.visibility = View.GONE
                holder.callMessageIcon.visibility = View.VISIBLE
                holder.callMessageTitle.visibility = View.VISIBLE
                holder.callMessageTitle.text = text
                holder.callMessageDescription.visibility = View.VISIBLE
                // The description puts the row sender's primary name into the call_message_by
                // string.
                holder.callMessageDescription.text = context.getString(R.string.call_message_by, item.sender.primaryName)
                holder.callActionButton.visibility = if (ongoing) View.VISIBLE else View.GONE
            } else {
                holder.lastMessageText.visibility = View.VISIBLE
                // Plain messages pass through the markdown renderer. A missing message renders as
                // an empty string, which clears the old text.
                holder.lastMessageText.text = markdownRenderer.format(SpannableString(text))
                holder.callMessageIcon.visibility = View.GONE
                holder.callMessageTitle.visibility = View.GONE
                holder.callMessageDescription.visibility = View.GONE
                holder.callActionButton.visibility = View.GONE
            }
        } catch (e: Exception) {
            // A failure while building or rendering the text is logged. Views already set in this
            // pass stay set, and the rest keep their previous state.
            Timber.e(e)
        }
    }

    private fun bindUnreadCounts(holder: SelrofenConvoExtendedModelViewHolder, item: SelrofenConvoExtendedModel) {
        // The unread count hides with INVISIBLE and keeps its space. The mention marker uses GONE
        // and shows only when the mention count is above 0.
        if (item.hasUnreadMessages) {
            holder.unreadMessagesIcon.visibility = View.VISIBLE
            ViewUtil.setupMessageCountView(context, holder.unreadMessagesIcon, item.unreadMessageCount, item.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT)
        } else {
            holder.unreadMessagesIcon.visibility = View.INVISIBLE
        }
        holder.unreadMentionsIcon.visibility = if (item.unreadMentionCount > 0) View.VISIBLE else View.GONE
    }
}
