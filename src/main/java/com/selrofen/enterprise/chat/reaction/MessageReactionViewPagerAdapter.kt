/*
 * Shows one page per reaction, built from pairs of reaction id and the users who reacted. Each
 * page is a vertical list driven by its own MessageReactionUsersAdapter. All pages share one
 * RecycledViewPool, so user rows scrolled off one page can be reused on another.
 */
package com.selrofen.enterprise.chat.reaction

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.views.AdvancedRecyclerView

class MessageReactionViewPagerAdapter : ListAdapter<Pair<String, List<SelrofenUserInterface>>, MessageReactionViewPagerAdapter.MessageReactionPageViewHolder>(PAGE_DIFF_CALLBACK) {

    var listener: MessageReactionUsersAdapter.ReactionUserListener? = null
    /**
     * One pool for every page holder this adapter creates; each page list is given it in the
     * holder's init block.
     */
    private val pageRecyclerViewPool = RecyclerView.RecycledViewPool()

    companion object {
        private val PAGE_DIFF_CALLBACK = object : DiffUtil.ItemCallback<Pair<String, List<SelrofenUserInterface>>>() {
            override fun areItemsTheSame(oldItem: Pair<String, List<SelrofenUserInterface>>, newItem: Pair<String, List<SelrofenUserInterface>>): Boolean {
                // Pages are matched by reaction id, so a page keeps its position and holder when
                // its users change.
                return oldItem.first == newItem.first
            }

            override fun areContentsTheSame(oldItem: Pair<String, List<SelrofenUserInterface>>, newItem: Pair<String, List<SelrofenUserInterface>>): Boolean {
                // Always false, so each surviving page is rebound and its inner list receives the
                // new users, which that list's own DiffUtil then compares.
                return false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageReactionPageViewHolder {
        return MessageReactionPageViewHolder(parent.context, pageRecyclerViewPool)
    }

    override fun onBindViewHolder(holder: MessageReactionPageViewHolder, position: Int) {
        val (reactionId, users) = getItem(position)
        holder.bindUserList(reactionId, users, listener)
    }

    inner class MessageReactionPageViewHolder(context: Context,
                                              viewPool: RecyclerView.RecycledViewPool) :
            RecyclerView.ViewHolder(AdvancedRecyclerView(context).apply {
                /**
                 * The page list fills its parent in both directions.
                 */
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }) {
        // itemView is always the AdvancedRecyclerView built in the constructor call, so this cast
        // holds.
        private val recyclerView: RecyclerView = itemView as AdvancedRecyclerView
        // Each page holder owns one users adapter, which it reuses when the holder is rebound to a
        // different reaction.
        private val adapter = MessageReactionUsersAdapter()

        init {
            recyclerView.layoutManager = LinearLayoutManager(context)
            recyclerView.setRecycledViewPool(viewPool)
            recyclerView.adapter = adapter
        }

        // The listener and reactionId are set before submitList, so rows bound from this list
        // report the current reaction.
        fun bindUserList(reactionId: String, users: List<SelrofenUserInterface>, listener: MessageReactionUsersAdapter.ReactionUserListener?) {
            adapter.listener = listener
            adapter.reactionId = reactionId
            adapter.submitList(users)
        }
    }

}
