/*
 * RecyclerView adapter that displays only NativeContact items through a single delegate.
 */
package com.selrofen.enterprise.registration.onboarding

import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

class NativeContactsAdapter(clickListener: NativeContactClickListener) : DelegateRecyclerAdapter() {
    companion object {
        private const val VIEW_TYPE_CONTACT = 100
    }

    init {
        addAdapter(VIEW_TYPE_CONTACT, NativeContactDelegateAdapter(this, clickListener))
    }

    override fun getViewType(item: Any): Int {
        // Any item that is not a NativeContact throws IllegalArgumentException.
        when (item) {
            is NativeContact -> return VIEW_TYPE_CONTACT
            else ->  throw IllegalArgumentException("Invalid view type")
        }
    }
}
