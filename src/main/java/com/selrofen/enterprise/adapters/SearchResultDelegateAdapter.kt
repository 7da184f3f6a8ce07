/*
 * Shows a SearchResult as a contact row with an avatar, a username and an alias, and sends taps
 * and long presses to the SearchResultClickListener with the result at the row's current position.
 */
package com.selrofen.enterprise.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.util.inflate
import com.selrofen.search.SearchResult

class SearchResultDelegateAdapter(
    private val context: Context,
    adapter: DelegateRecyclerAdapter,
    private val clickListener: SearchResultClickListener,
    private val userProfileClickHelper: UserProfileClickHelper
) : DelegateAdapter<SearchResultViewHolder, SearchResult>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): SearchResultViewHolder {
        val holder = SearchResultViewHolder(parent.inflate(R.layout.item_contact))
        holder.itemView.setOnClickListener {
            // Skips clicks while the holder has no adapter position (-1), which getItem would
            // otherwise use as an index.
            if (holder.adapterPosition >= 0) clickListener.onSearchResultClicked(getItem(holder))
        }
        holder.itemView.setOnLongClickListener {
            if (holder.adapterPosition >= 0) clickListener.onSearchResultLongClicked(getItem(holder))
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, item: SearchResult, payload: List<Any>) {
        bindUserAvatar(holder, item)
        bindUserName(holder, item)
    }

    fun bindUserAvatar(holder: SearchResultViewHolder, item: SearchResult) {
        // Looks for a known user with this server ID hash. If one is found, the richer profile
        // setup is used, with its fragment manager and deleted-user image. If not, the avatar is
        // built from the search result alone.
        val user = SelrofenUser.getUserWithServerIDHash(item.serverIDHash)
        if (user != null) {
            ViewUtil.setupProfileImageView(context, userProfileClickHelper.fragmentManager, holder.avatarView, holder.userDeletedImage, user)
        } else {
            ViewUtil.setupProfileImageView(context, holder.avatarView, item)
        }
    }

    fun bindUserName(holder: SearchResultViewHolder, item: SearchResult) {
        // Falls back to the alias when there is no username.
        holder.usernameText.text = item.username ?: item.alias
        holder.aliasText.text = item.alias
        // INVISIBLE keeps the alias's space in the layout. For example, a null username shows the
        // alias twice, so the second copy is hidden.
        holder.aliasText.visibility = if (holder.usernameText.text == holder.aliasText.text) View.INVISIBLE else View.VISIBLE
    }
}
