/*
 * Binds one conversation search result into a ConvoViewHolder. Each row inflates its own layout,
 * and each bind sets the title and a localized label for the room type.
 */
package com.selrofen.enterprise.search.adapter.delegates

import android.content.Context
import android.view.ViewGroup

import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.search.adapter.ConsolidatedSearchAdapter
import com.selrofen.enterprise.search.viewholder.ConvoViewHolder
import com.selrofen.enterprise.util.inflate

/**
 * Delegate for the conversation rows of the search results: the conversation's title and what kind of
 * conversation it is. The click on the row is wired by [ConsolidatedSearchAdapter.onCreateViewHolder].
 */
class ConvoAdapter(searchAdapter: ConsolidatedSearchAdapter,
                   private val context: Context) :
    DelegateAdapter<ConvoViewHolder, SelrofenConvoModel>(searchAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup): ConvoViewHolder {
        return ConvoViewHolder(parent.inflate(R.layout.layout_search_convo_item))
    }

    override fun onBindViewHolder(holder: ConvoViewHolder, item: SelrofenConvoModel, payload: List<Any>) {
        // The holder's views are nullable, so if a view is missing its text is simply skipped.
        holder.convoTitle?.text = item.title
        // Only secure rooms and group conversations get their own labels; every other room type,
        // including null, is shown as a private chat.
        holder.convoType?.text = when (item.roomType) {
            SelrofenConvo.RoomType.SECURE_ROOM -> context.getString(R.string.search_convo_type_room)
            SelrofenConvo.RoomType.GROUP_CONVERSATION -> context.getString(R.string.search_convo_type_group)
            else -> context.getString(R.string.search_convo_type_private_chat)
        }
    }
}
