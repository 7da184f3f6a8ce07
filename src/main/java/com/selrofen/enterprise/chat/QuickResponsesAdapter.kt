/*
 * Sends QuickResponsesModel items to one delegate that renders them. getViewType maps each item to
 * that delegate's view type, and any other item type throws IllegalArgumentException.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

class QuickResponsesAdapter(clickListener: QuickResponsesClickListener) : DelegateRecyclerAdapter() {

    init {
        addAdapter(VIEW_TYPE_DATA, QuickResponsesDelegateAdapter(this, clickListener))
    }

    override fun getViewType(item: Any): Int {
        return when (item) {
            is QuickResponsesModel -> VIEW_TYPE_DATA
            else -> throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
        }
    }

    companion object {
        private const val VIEW_TYPE_DATA = 1
    }
}
