/*
 * Inflates item_message_error_action for each row and hands the row's MessageErrorActionType to
 * the holder's bind, together with the click listener given to the constructor. That one listener
 * is shared by every action row.
 */
package com.selrofen.enterprise.messages.errors

import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import android.view.LayoutInflater

/**
 * Delegate for the action rows (report, resend, delete) of the error detail screen.
 */
class MessageErrorActionDelegateAdapter(
        private val messageErrorClickListener: MessageErrorClickListener,
        adapter: DelegateRecyclerAdapter
) : DelegateAdapter<MessageErrorActionViewHolder, MessageErrorActionType>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup) =
            MessageErrorActionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_error_action, parent, false))

    /**
     * The payload is not read, so every bind passes the full item and the listener again.
     */
    override fun onBindViewHolder(holder: MessageErrorActionViewHolder, item: MessageErrorActionType, payload: List<Any>) {
        holder.bind(item, messageErrorClickListener)
    }
}
