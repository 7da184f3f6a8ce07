/*
 * Creates and binds the list rows for users tied to a message error, as one delegate registered
 * with ViewAllUserAdapter. The parent adapter sends each MessageErrorUserModel here. This delegate
 * inflates the row layout and hands the user, the moderator flag and the listener's fragment
 * manager to the view holder.
 */
package com.selrofen.enterprise.viewall

import android.content.Context
import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.errors.MessageErrorUserViewHolder
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.viewall.datasources.MessageErrorUserDataSource

class MessageErrorUserAdapter constructor(
    private val context: Context,
    private val listener: UserProfileClickHelper,
    adapter: ViewAllUserAdapter
) : DelegateAdapter<MessageErrorUserViewHolder, MessageErrorUserDataSource.MessageErrorUserModel>(
    adapter
) {
    override fun onCreateViewHolder(parent: ViewGroup): MessageErrorUserViewHolder {
        return MessageErrorUserViewHolder(parent.inflate(R.layout.item_message_error_user))
    }

    override fun onBindViewHolder(
        holder: MessageErrorUserViewHolder,
        item: MessageErrorUserDataSource.MessageErrorUserModel,
        payload: List<Any>
    ) {
        // The fragment manager is read from the listener at each bind, not cached when the adapter
        // is built.
        holder.bind(item.user, item.isConvoModerator, listener.fragmentManager)
    }
}
