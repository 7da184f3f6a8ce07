/*
 * Binds a control-style notice that a message from item.senderName could not be decrypted, as one
 * MessageAdapter delegate. Only full binds change the holder; partial payloads leave it as the
 * last full bind set it.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.DecryptionErrorMessageModel
import com.selrofen.enterprise.messages.viewholder.DecryptionErrorControlMessageViewHolder
import com.selrofen.enterprise.util.setVisible

class DecryptionErrorControlMessageAdapter(messageAdapter: MessageAdapter,
                                           val context: Context,
                                           private val contentLayout: Int = R.layout.layout_message_control_decryption_error) :
        DelegateAdapter<DecryptionErrorControlMessageViewHolder, DecryptionErrorMessageModel>(messageAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup) =
            DecryptionErrorControlMessageViewHolder(parent, contentLayout)

    override fun onBindViewHolder(holder: DecryptionErrorControlMessageViewHolder, item: DecryptionErrorMessageModel,
                                  payload: List<Any>) {
        if (payload.isEmpty()) {
            holder.controlMessageText.text = context.getString(R.string.message_decryption_error_control_title, item.senderName)
            holder.errorLayout.setVisible(item.inbox)
            // For inbox items, a tap on errorText is forwarded through performClick, so it runs
            // whatever click handling errorLayout has. Otherwise the listener is removed, so a
            // recycled holder does not keep forwarding taps left over from an earlier inbox item.
            if (item.inbox) {
                holder.errorText.setOnClickListener {
                    holder.errorLayout.performClick()
                }
            } else {
                holder.errorText.setOnClickListener(null)
            }

        }
    }
}
