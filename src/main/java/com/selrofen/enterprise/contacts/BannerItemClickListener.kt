package com.selrofen.enterprise.contacts

import android.view.View

/**
 * OnClickListener for clicking on a banner item
 */
class BannerItemClickListener(private val adapter: ContactsAdapter.BannerItemAdapter, private val item: BannerModel) : View.OnClickListener {

    /**
     * Forwards the banner to the shared item listener and does nothing when none is set.
     */
    override fun onClick(view: View?) {
        adapter.contactsAdapter.itemClickListener?.onItemClicked(item)
    }
}
