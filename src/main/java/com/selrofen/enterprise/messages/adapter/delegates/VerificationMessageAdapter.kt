/*
 * Binds a verification notice in the message list, showing the model's verificationMessage text
 * and a selection border. A full bind sets both, while a partial bind scans the payload lists,
 * acts only on SELECTED_STATE and leaves the text untouched.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.VerificationMessageModel
import com.selrofen.enterprise.messages.viewholder.VerificationMessageViewHolder
import android.view.ViewGroup

class VerificationMessageAdapter(val messageAdapter: MessageAdapter, private val contentLayout: Int = R.layout.layout_message_verification) :
    DelegateAdapter<VerificationMessageViewHolder, VerificationMessageModel>(messageAdapter) {
    override fun onCreateViewHolder(parent: ViewGroup): VerificationMessageViewHolder                                  = VerificationMessageViewHolder(parent, contentLayout)

    override fun onBindViewHolder(holder: VerificationMessageViewHolder, item: VerificationMessageModel, payload: List<Any>) {
        if (payload.isEmpty()) {
            holder.verificationMessageText.text = item.verificationMessage
            bindSelectedState(holder, item)
        } else {
            // Each payload entry must be a list of markers; markers other than SELECTED_STATE are
            // ignored.
            payload.forEach { p ->
                (p as List<*>).forEach { partialUpdate ->
                    if (partialUpdate == MessagePartialUpdate.SELECTED_STATE) {
                        bindSelectedState(holder, item)
                    }
                }
            }
        }
    }

    /**
     * Selection is read from the shared MessageAdapter's selectedMessages, and the transparent
     * branch clears any border a recycled holder may still show.
     */
    private fun bindSelectedState(holder: VerificationMessageViewHolder, item: VerificationMessageModel) {
        if (messageAdapter.selectedMessages.contains(item)) {
            holder.messageContent.setBackgroundResource(R.drawable.msg_stroked_border_selected)
        } else {
            holder.messageContent.setBackgroundResource(android.R.color.transparent)
        }
    }
}
