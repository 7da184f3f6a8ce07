/*
 * Binds NativeContact rows that have a checkbox, and keeps each contact's isSelected in step with
 * its box.
 */
package com.selrofen.enterprise.registration.onboarding

import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

internal class NativeContactDelegateAdapter(adapter: DelegateRecyclerAdapter, val clickListener: NativeContactClickListener) : DelegateAdapter<NativeContactViewHolder, NativeContact>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): NativeContactViewHolder {
        val viewHolder = NativeContactViewHolder(parent, R.layout.item_native_contact_invite)
        // Tapping anywhere on the row acts as a checkbox tap, so both go through the same veto
        // logic.
        viewHolder.itemView.setOnClickListener { viewHolder.contactCheckbox.performClick() }
        viewHolder.contactCheckbox.setOnClickListener {
            val nativeContact : NativeContact = getItem(viewHolder)
            // The box has already toggled at this point. For example, tapping an unchecked box
            // makes isChecked true; if the listener returns false, the box is reset to false and
            // isSelected becomes false.
            if(!clickListener.onNativeContactClicked(nativeContact, viewHolder.contactCheckbox.isChecked)) {
                viewHolder.contactCheckbox.isChecked = false
            }
            nativeContact.isSelected = viewHolder.contactCheckbox.isChecked
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: NativeContactViewHolder, item: NativeContact, payload: List<Any>) {
        // Rows are recycled, so the checked state must come from the model on every bind.
        holder.contactCheckbox.isChecked = item.isSelected
        // The name goes on the first line and the email on the second.
        holder.contactText.text = StringBuilder().apply {
            appendln(item.name)
            append(item.email)
        }.toString()
    }
}
