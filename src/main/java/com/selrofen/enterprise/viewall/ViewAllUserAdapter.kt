/*
 * Maps list items to view types and holds one delegate for message-error user rows, registered
 * under view type 100 when the adapter is built.
 */
package com.selrofen.enterprise.viewall

import android.content.Context

import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.viewall.datasources.MessageErrorUserDataSource

class ViewAllUserAdapter constructor(
    context: Context,
    listener: UserProfileClickHelper
) : DelegateRecyclerAdapter() {

    companion object {
        val VIEW_TYPE_MESSAGE_ERROR_USER = 100
    }

    init {
        // Passing this lets the delegate refer back to its parent adapter.
        addAdapter(VIEW_TYPE_MESSAGE_ERROR_USER, MessageErrorUserAdapter(context, listener, this))
    }

    /**
     * Any item that is not a MessageErrorUserModel yields -1, which matches no registered
     * delegate.
     */
    override fun getViewType(item: Any): Int {
        return when (item) {
            is MessageErrorUserDataSource.MessageErrorUserModel -> VIEW_TYPE_MESSAGE_ERROR_USER
            else -> -1
        }
    }
}
