/*
 * Builds a DateHeaderViewHolder for each DateHeader row that the MessageAdapter routes here and
 * binds the row's header.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.view.ViewGroup

import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.DateHeader
import com.selrofen.enterprise.messages.viewholder.DateHeaderViewHolder

/**
 * Delegate for the date / unread-count header rows placed between messages.
 */
class DateHeaderAdapter(messageAdapter: MessageAdapter) :
        DelegateAdapter<DateHeaderViewHolder, DateHeader>(messageAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup) = DateHeaderViewHolder(parent)

    /**
     * The payload is not read, so both partial and full binds redraw the whole header from item.
     */
    override fun onBindViewHolder(holder: DateHeaderViewHolder, item: DateHeader, payload: List<Any>) {
        holder.onBindDateHeader(item)
    }
}
