/*
 * Builds a list adapter that shows five kinds of item in one list. The init block registers one
 * delegate adapter under each view-type id and passes in the click listener for that kind of item.
 * getViewType maps an item to one of those same ids by its runtime type. The convo, user and
 * search-result delegates share one UserProfileClickHelper and one context.
 */
package com.selrofen.enterprise.util

import android.content.Context

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.enterprise.adapters.ContactClickListener
import com.selrofen.enterprise.adapters.ContactDelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.adapters.HeaderDelegateAdapter
import com.selrofen.enterprise.adapters.SearchResultClickListener
import com.selrofen.enterprise.adapters.SearchResultDelegateAdapter
import com.selrofen.enterprise.adapters.SelrofenConvoInterfaceClickListener
import com.selrofen.enterprise.adapters.SelrofenConvoInterfaceDelegateAdapter
import com.selrofen.enterprise.adapters.SelrofenUserInterfaceClickListener
import com.selrofen.enterprise.adapters.SelrofenUserInterfaceDelegateAdapter
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.search.SearchResult

/** A [DelegateRecyclerAdapter] with [UserProfileClickHelper] */
internal class TestAdapter(
    context: Context,
    profileClickHelper: UserProfileClickHelper,
    selrofenConvoInterfaceClickListener: SelrofenConvoInterfaceClickListener,
    selrofenUserInterfaceClickListener: SelrofenUserInterfaceClickListener,
    searchResultClickListener: SearchResultClickListener,
    contactClickListener: ContactClickListener
) : DelegateRecyclerAdapter() {

    /**
     * Each id must be distinct and must equal the id that getViewType returns for the matching
     * item type.
     */
    companion object {
        private const val VIEW_TYPE_SELROFEN_CONVO_INTERFACE = 1
        private const val VIEW_TYPE_SELROFEN_USER_INTERFACE = 2
        private const val VIEW_TYPE_SEARCH_RESULT = 3
        private const val VIEW_TYPE_CONTACT = 4
        private const val VIEW_TYPE_HEADER = 5
    }

    init {
        // Each delegate gets this adapter as well as its own listener, so it is bound to this
        // adapter instance.
        addAdapter(
            VIEW_TYPE_SELROFEN_CONVO_INTERFACE,
            SelrofenConvoInterfaceDelegateAdapter(
                context,
                this,
                selrofenConvoInterfaceClickListener,
                profileClickHelper
            )
        )
        addAdapter(
            VIEW_TYPE_SELROFEN_USER_INTERFACE,
            SelrofenUserInterfaceDelegateAdapter(
                context,
                this,
                selrofenUserInterfaceClickListener,
                profileClickHelper
            )
        )
        addAdapter(
            VIEW_TYPE_SEARCH_RESULT,
            SearchResultDelegateAdapter(
                context,
                this,
                searchResultClickListener,
                profileClickHelper
            )
        )
        // Unlike the delegates above, the contact delegate gets no context and no profile helper.
        addAdapter(VIEW_TYPE_CONTACT, ContactDelegateAdapter(this, contactClickListener))
        addAdapter(VIEW_TYPE_HEADER, HeaderDelegateAdapter(context, this))
    }

    override fun getViewType(item: Any): Int {
        // The branches are checked in order, so an item that is both a convo and a user interface
        // gets the convo type. A plain String is shown as a header. Any other type throws, so
        // every item in the list must be one of these five types.
        return when (item) {
            is SelrofenConvoInterface -> VIEW_TYPE_SELROFEN_CONVO_INTERFACE
            is SelrofenUserInterface -> VIEW_TYPE_SELROFEN_USER_INTERFACE
            is SearchResult -> VIEW_TYPE_SEARCH_RESULT
            is Contact -> VIEW_TYPE_CONTACT
            is String -> VIEW_TYPE_HEADER
            else -> throw IllegalStateException("Unknown item")
        }
    }
}
