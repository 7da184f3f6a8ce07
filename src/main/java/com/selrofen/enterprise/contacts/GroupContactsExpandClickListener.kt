/*
 * Toggles a group section of the contacts list. If the section is expanded, the adapter collapses
 * it. Otherwise the expand icon becomes the close drawable tinted with the primary_5 attribute,
 * and the model is marked expanded. The separator under the current last row is shown, or skipped
 * if the list has no children. The adapter then binds the full header contact list and removes the
 * last divider.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.search.SearchResult

class GroupContactsExpandClickListener(
    private val adapter: ContactsAdapter.GroupContactsAdapter,
    private val item: GroupContactsModel,
    private val holder: ContactsAdapter.GroupContactsViewHolder,
    private val headerContactList: List<SearchResult>
) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (item.isExpanded) {
            adapter.collapseGroupContacts(holder, item)
        } else {
            holder.expandIcon.setImageDrawable(
                ViewUtil.getDrawable(
                    adapter.contactsAdapter.context,
                    R.drawable.ic_cell_close,
                    ViewUtil.getAttributeResID(adapter.contactsAdapter.context, R.attr.primary_5)
                )
            )
            // The model's isExpanded flag is the only state the next click reads to choose between
            // collapsing and expanding.
            item.isExpanded = true

            // Show the separator of the current last contact
            holder.groupContactList.getChildAt(holder.groupContactList.childCount - 1)?.findViewById<View>(R.id.contact_separator)?.visibility = View.VISIBLE
            adapter.bindGroupContacts(holder, headerContactList)
            adapter.removeLastDivider(holder)
        }
    }
}
