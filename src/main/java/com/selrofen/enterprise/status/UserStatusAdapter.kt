/*
 * Lets one RecyclerView show a header row and user rows together. Each model class is mapped to
 * its own view-type number, and each number is registered with its delegate in init.
 */
package com.selrofen.enterprise.status

import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

class UserStatusAdapter(clickListener: UserStatusClickListener) : DelegateRecyclerAdapter() {
    init {
        addAdapter(VIEW_TYPE_HEADER, UserStatusHeaderDelegateAdapter(this))
        addAdapter(VIEW_TYPE_DATA, UserStatusDelegateAdapter(this, clickListener))
    }

    /**
     * Any item that is neither model type fails here with the class name in the message.
     */
    override fun getViewType(item: Any): Int =
        when (item) {
            is UserStatusHeaderModel -> VIEW_TYPE_HEADER
            is UserStatusModel -> VIEW_TYPE_DATA
            else -> throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
        }

    companion object {
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_DATA = 2
    }
}
