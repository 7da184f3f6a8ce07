/*
 * On click, passes the contact row's search result to the contacts adapter's item click listener,
 * if one is set.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.selrofen.search.SearchResult

class ContactItemSecondClickListener(private val adapter: ContactsAdapter.ContactItemAdapter, private val item: SearchResult) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.contactsAdapter.itemClickListener?.onItemClicked(item)
    }
}
