/*
 * Inflates item_message_error for each row and passes the MessageError to the holder's bind. The
 * profile click helper and the error click listener also go to bind; both come from the
 * constructor and are shared by all rows of the adapter.
 */
package com.selrofen.enterprise.messages.errors

import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import android.view.LayoutInflater

/**
 * Delegate for one [MessageError] row: its title, description and the users it concerns.
 */
class MessageErrorDelegateAdapter(
        private val profileClickHelper: UserProfileClickHelper,
        private val messageErrorClickListener: MessageErrorClickListener,
        adapter: DelegateRecyclerAdapter
) : DelegateAdapter<MessageErrorViewHolder, MessageError>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup) =
            MessageErrorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message_error, parent, false))

    /**
     * The payload is not read, so any change rebinds the whole row.
     */
    override fun onBindViewHolder(holder: MessageErrorViewHolder, item: MessageError, payload: List<Any>) {
        holder.bind(item, profileClickHelper, messageErrorClickListener)
    }
}
