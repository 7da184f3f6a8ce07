/*
 * Lists servers through a delegating recycler adapter with one delegate; ServerModel items get the
 * data view type, and any other item throws IllegalArgumentException.
 */
package com.selrofen.enterprise.settings

import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

class ServerAdapter(clickListener: ServerClickListener) : DelegateRecyclerAdapter() {

    init {
        addAdapter(VIEW_TYPE_DATA, ServerDelegateAdapter(this, clickListener))
    }

    override fun getViewType(item: Any) = when (item) {
        is ServerModel -> VIEW_TYPE_DATA
        else -> throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
    }

    companion object {
        private const val VIEW_TYPE_DATA = 1
    }
}
