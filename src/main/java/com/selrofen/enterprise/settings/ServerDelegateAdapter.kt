/*
 * Turns ServerModel items into ServerViewHolder rows for ServerAdapter, shows each address and
 * passes the tapped item to ServerClickListener.
 */
package com.selrofen.enterprise.settings

import android.view.ViewGroup

import com.selrofen.enterprise.adapters.DelegateAdapter

internal class ServerDelegateAdapter (
    adapter: ServerAdapter,
    private val clickListener: ServerClickListener
) : DelegateAdapter<ServerViewHolder, ServerModel>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): ServerViewHolder {
        return ServerViewHolder(parent).apply {
            itemView.setOnClickListener {
                // A position of -1 means the holder is no longer bound to an item, so such taps
                // are ignored.
                if (adapterPosition > -1) clickListener.onServerClicked(getItem(this))
            }
        }
    }

    override fun onBindViewHolder(
        holder: ServerViewHolder,
        item: ServerModel,
        payload: List<Any>
    ) {
        holder.addressText.text = item.address
    }
}
