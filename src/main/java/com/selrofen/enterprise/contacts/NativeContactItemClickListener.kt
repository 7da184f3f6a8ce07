/*
 * On click, passes the device contact for this row to the contacts adapter's item click listener,
 * if one is set.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.lanbetro.selrofen.contacts.Contact

class NativeContactItemClickListener(private val adapter: ContactsAdapter.NativeContactItemAdapter, private val item: Contact) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.contactsAdapter.itemClickListener?.onItemClicked(item)
    }
}
