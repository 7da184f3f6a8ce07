/*
 * Starts a conversation from a contact row: in single-select mode it first logs the contacts
 * start-conversation analytics event, then hands the search result to the adapter's item click
 * listener.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.search.SearchResult

class ContactItemConvoClickListener(private val adapter: ContactsAdapter.ContactItemAdapter, private val item: SearchResult) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (adapter.contactsAdapter.selectMode == ContactsFragment.SelectMode.Single) {
            SelrofenAnalytics.logEvent(adapter.contactsAdapter.context.getString(R.string.countly_start_convo_contacts))
        }
        adapter.contactsAdapter.itemClickListener?.onItemClicked(item)
    }
}
