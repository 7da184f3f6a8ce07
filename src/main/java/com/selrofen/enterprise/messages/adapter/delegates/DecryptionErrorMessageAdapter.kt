package com.selrofen.enterprise.messages.adapter.delegates

import android.view.ViewGroup
import androidx.annotation.LayoutRes

import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.DecryptionErrorMessageModel
import com.selrofen.enterprise.messages.viewholder.DecryptionErrorMessageViewHolder

/**
 * Delegate for a message bubble whose content could not be decrypted. The shared parts (sender,
 * time, error row) are bound by the MessageAdapter; this only fills in the bubble's text.
 */
class DecryptionErrorMessageAdapter(
        messageAdapter: MessageAdapter,
        @LayoutRes private val containerLayout: Int = R.layout.layout_message_chat_bubble,
        @LayoutRes private val contentLayout: Int = R.layout.layout_message_content_text
) : DelegateAdapter<DecryptionErrorMessageViewHolder, DecryptionErrorMessageModel>(messageAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup) =
            DecryptionErrorMessageViewHolder(parent, containerLayout, contentLayout)

    override fun onBindViewHolder(holder: DecryptionErrorMessageViewHolder, item: DecryptionErrorMessageModel,
                                  payload: List<Any>) {
        if (payload.isEmpty()) {
            holder.errorText?.setText(R.string.message_decryption_error_text)
        }
    }
}
