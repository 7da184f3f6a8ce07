/*
 * Handles a click on a directory user row. In single-select mode it logs the directory
 * start-conversation analytics event, not the contacts one. It then passes the DirectoryUser to
 * the contacts adapter's item click listener.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.networking.model.DirectoryUser

/**
 * OnClickListener for clicking on a directory contact
 */
class NetworkContactConvoClickListener(private val adapter: ContactsAdapter.NetworkContactItemAdapter, private val item: DirectoryUser) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (adapter.contactsAdapter.selectMode == ContactsFragment.SelectMode.Single) {
            SelrofenAnalytics.logEvent(adapter.contactsAdapter.context.getString(R.string.countly_start_convo_directory))
        }
        adapter.contactsAdapter.itemClickListener?.onItemClicked(item)
    }
}
