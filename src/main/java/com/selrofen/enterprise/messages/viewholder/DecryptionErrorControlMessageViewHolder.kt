/*
 * Control-style row for a message that failed to decrypt, built from one layout passed straight to
 * the base holder; both text views are required, so that layout must contain them.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.TextView
import com.selrofen.enterprise.R
import kotterknife.bindView

class DecryptionErrorControlMessageViewHolder(parent: ViewGroup, contentLayout: Int) : MessageViewHolder(parent, contentLayout) {

    override val supportsBubbleLayout = false
    override val supportsDateHeader = true
    override val supportsSenderInfo = false
    override val supportsTimestamp = false
    /**
     * Error display and the date header are the only capabilities left on.
     */
    override val supportsErrors = true
    override val supportsSentState = false
    override val supportsMoreOptions = false
    override val supportsDelete = false
    override val supportsResend = false
    override val supportsRecall = false
    override val supportsUnlocking = false
    override val supportsStar = false
    override val supportsPin = false

    val controlMessageText: TextView by bindView(R.id.controlMessageText)
    val errorText: TextView by bindView(R.id.message_text)
}
