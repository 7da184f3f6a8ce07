/*
 * On click, passes the group contacts row's search result to the contacts adapter's item click
 * listener, if one is set.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.selrofen.search.SearchResult

class GroupContactsItemClickListener(private val adapter: ContactsAdapter.GroupContactsAdapter, private val searchResult: SearchResult) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.contactsAdapter.itemClickListener?.onItemClicked(searchResult)
    }
}
