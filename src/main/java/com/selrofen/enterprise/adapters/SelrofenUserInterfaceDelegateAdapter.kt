/*
 * Binds user rows in a delegate-driven list, showing each user's avatar, primary name and alias.
 * onCreateViewHolder inflates the contact row and forwards clicks and long-clicks to the listener,
 * with the item resolved from the holder when the event fires. onBindViewHolder runs the open
 * avatar step and then the name step, and subclasses may override either one.
 */
package com.selrofen.enterprise.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper

open class SelrofenUserInterfaceDelegateAdapter(private val context: Context, adapter: DelegateRecyclerAdapter, private val clickListener: SelrofenUserInterfaceClickListener, private val userProfileClickHelper: UserProfileClickHelper?)
    : DelegateAdapter<SelrofenUserInterfaceViewHolder, SelrofenUserInterface>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): SelrofenUserInterfaceViewHolder {
        val viewHolder = SelrofenUserInterfaceViewHolder(parent.inflate(R.layout.item_contact))

        viewHolder.itemView.setOnClickListener { clickListener.onSelrofenUserInterfaceClicked(getItem(viewHolder)) }
        viewHolder.itemView.setOnLongClickListener {
            clickListener.onSelrofenUserInterfaceLongClicked(getItem(viewHolder))
            // Consuming the long press stops a regular click from following it.
            true
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: SelrofenUserInterfaceViewHolder, item: SelrofenUserInterface, payload: List<Any>) {
        bindUserAvatar(holder, item)
        bindUserName(holder, item)
    }

    open fun bindUserAvatar(holder: SelrofenUserInterfaceViewHolder, item: SelrofenUserInterface) {
        ViewUtil.setupProfileImageView(
            context,
            userProfileClickHelper?.fragmentManager,
            holder.avatarView,
            holder.userDeletedImage,
            item
        )
    }

    /**
     * Binds the primary name and the user alias,
     * hiding the alias when it matches the primary name
     * @param holder SelrofenUserInterfaceViewHolder
     * @param item Generic SelrofenUserInterface
     */
    open fun bindUserName(holder: SelrofenUserInterfaceViewHolder, item: SelrofenUserInterface) {
        holder.usernameText.text = item.primaryName
        holder.aliasText.text = item.userAlias

        // Example: a name and alias both "sam" hide the alias, and INVISIBLE keeps its space so
        // row height stays stable.
        if (holder.usernameText.text == holder.aliasText.text) {
            holder.aliasText.visibility = View.INVISIBLE
        } else {
            // This branch is needed because a recycled holder may still have the alias hidden from
            // an earlier user.
            holder.aliasText.visibility = View.VISIBLE
        }
    }
}
