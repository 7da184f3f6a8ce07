/*
 * Builds the message error list from two delegate adapters, one for each row kind, keyed by view
 * type. getViewType sends MessageError items to the error delegate and MessageErrorActionType
 * items to the action delegate.
 */
package com.selrofen.enterprise.messages.errors

import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper

class MessageErrorAdapter(messageErrorClickListener: MessageErrorClickListener, profileClickHelper: UserProfileClickHelper) : DelegateRecyclerAdapter() {

    companion object {
        private const val VIEW_TYPE_MESSAGE_ERROR = 100
        private const val VIEW_TYPE_MESSAGE_ERROR_ACTION = 101
    }

    /**
     * Both delegates share the same click listener and get this adapter as a reference.
     */
    init {
        addAdapter(VIEW_TYPE_MESSAGE_ERROR, MessageErrorDelegateAdapter(profileClickHelper, messageErrorClickListener, this))
        addAdapter(VIEW_TYPE_MESSAGE_ERROR_ACTION, MessageErrorActionDelegateAdapter(messageErrorClickListener, this))
    }

    override fun getViewType(item: Any): Int {
        return when (item) {
            is MessageError -> VIEW_TYPE_MESSAGE_ERROR
            is MessageErrorActionType -> VIEW_TYPE_MESSAGE_ERROR_ACTION
            else -> -1
        }
    }
}
