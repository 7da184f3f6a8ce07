/*
 * Binds a verification notice for a message from item.senderName that could not be decrypted, as
 * one MessageAdapter delegate. onCreateViewHolder inflates contentLayout and onBindViewHolder
 * fills in the text.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.DecryptionErrorMessageModel
import com.selrofen.enterprise.messages.viewholder.DecryptionErrorVerificationMessageViewHolder
import com.selrofen.enterprise.util.setVisible

class DecryptionErrorVerificationMessageAdapter(messageAdapter: MessageAdapter,
                                                val context: Context,
                                                private val contentLayout: Int = R.layout.layout_message_verification_decryption_error) :
        DelegateAdapter<DecryptionErrorVerificationMessageViewHolder, DecryptionErrorMessageModel>(messageAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup) =
            DecryptionErrorVerificationMessageViewHolder(parent, contentLayout)

    override fun onBindViewHolder(holder: DecryptionErrorVerificationMessageViewHolder, item: DecryptionErrorMessageModel,
                                  payload: List<Any>) {
        // Only a full bind with an empty payload updates the holder; any partial payload is
        // ignored, so the text and error layout keep what the last full bind set. The error layout
        // follows item.inbox, and unlike the control variant no click forwarding is set.
        if (payload.isEmpty()) {
            holder.verificationMessageText.text = context.getString(R.string.message_decryption_error_verification_title, item.senderName)
            holder.errorLayout.setVisible(item.inbox)
        }
    }
}
