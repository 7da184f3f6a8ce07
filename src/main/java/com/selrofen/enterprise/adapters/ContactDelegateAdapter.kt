/*
 * Shows each Contact as a row with its display name inside a DelegateRecyclerAdapter, and sends
 * taps and long presses to the ContactClickListener along with the Contact at the row's current
 * position.
 */
package com.selrofen.enterprise.adapters

import android.view.ViewGroup
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

class ContactDelegateAdapter(adapter: DelegateRecyclerAdapter, private val clickListener: ContactClickListener) :
    DelegateAdapter<ContactViewHolder, Contact>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): ContactViewHolder {
        val holder = ContactViewHolder(parent.inflate(R.layout.item_native_contact))
        holder.itemView.setOnClickListener {
            // The guard skips clicks while the holder has no adapter position (-1), which getItem
            // would otherwise use as a list index.
            if (holder.adapterPosition >= 0) clickListener.onContactClicked(getItem(holder))
        }
        holder.itemView.setOnLongClickListener {
            if (holder.adapterPosition >= 0) clickListener.onContactLongClicked(getItem(holder))
            // Returning true consumes the long press, so no plain click follows it.
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: ContactViewHolder, item: Contact, payload: List<Any>) {
        holder.usernameText.text = item.displayName
    }
}
