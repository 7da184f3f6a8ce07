/*
 * Binds SelrofenIDConnection items to rows that show each connection's value and a delete button.
 * A tap hands the bound item to the ConnectionClickListener supplied by the owner. The adapter
 * starts empty, and the owner fills it.
 */
package com.selrofen.enterprise.settings.idconnect

import android.content.Context
import android.view.View
import android.view.ViewGroup
import co.infinum.mjolnirrecyclerview.MjolnirRecyclerAdapter
import co.infinum.mjolnirrecyclerview.MjolnirViewHolder
import com.lanbetro.selrofen.SelrofenIDConnection
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import kotlinx.android.synthetic.main.item_id_connection.view.*

class IDConnectionsAdapter(
    context: Context,
    private val clickListener: ConnectionClickListener
) : MjolnirRecyclerAdapter<SelrofenIDConnection>(context, emptyList()) {

    // The adapter never removes items itself; the listener decides what happens.
    interface ConnectionClickListener {
        fun onDeleteConnectionClicked(connection: SelrofenIDConnection)
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): MjolnirViewHolder<SelrofenIDConnection> {
        return ConnectionViewHolder(parent.inflate(R.layout.item_id_connection))
    }

    inner class ConnectionViewHolder(private val layout: View) : MjolnirViewHolder<SelrofenIDConnection>(layout) {
        override fun bind(item: SelrofenIDConnection, position: Int, payloads: List<Any>) {
            layout.idConnectionName.text = item.value
            // The listener is set again on every bind, so a recycled row reports the item it now
            // shows.
            layout.deleteConnectionButton.setOnClickListener {
                clickListener.onDeleteConnectionClicked(item)
            }
        }
    }
}
