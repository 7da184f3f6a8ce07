/*
 * Full message bubble shown in place of a message that failed to decrypt: the shared container
 * plus an error content layout. Most message features stay on, but resend, recall, star and pin
 * are off.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import kotterknife.bindOptionalView

class DecryptionErrorMessageViewHolder(parent: ViewGroup, containerLayout: Int, contentLayout: Int) :
    MessageViewHolder(parent, containerLayout) {

    override val supportsBubbleLayout: Boolean = true
    override val supportsDateHeader = true
    override val supportsSenderInfo = true
    override val supportsTimestamp: Boolean = true
    override val supportsErrors: Boolean = true
    override val supportsSentState = true
    override val supportsMoreOptions = true
    override val supportsDelete = true
    override val supportsUnlocking: Boolean = true
    override val supportsResend = false
    override val supportsRecall = false
    override val supportsStar = false
    override val supportsPin = false

    /**
     * Optional binding, so a content layout without message_text yields null instead of throwing.
     */
    val errorText: TextView? by bindOptionalView(R.id.message_text)

    init {
        messageContent.inflate(contentLayout, true)
    }
}
