/*
 * Verification row for decryption errors, built from one layout passed straight to the base
 * holder. Among the flags set here, only error support is switched on.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.TextView
import com.selrofen.enterprise.R
import kotterknife.bindView

class DecryptionErrorVerificationMessageViewHolder(parent: ViewGroup, contentLayout: Int) : MessageViewHolder(parent, contentLayout) {

    /**
     * supportsDateHeader is not overridden, so it keeps the MessageViewHolder value.
     */
    override val supportsBubbleLayout = false
    override val supportsSenderInfo = false
    override val supportsTimestamp = false
    override val supportsErrors = true
    override val supportsSentState = false
    override val supportsMoreOptions = false
    override val supportsDelete = false
    override val supportsResend = false
    override val supportsRecall = false
    override val supportsUnlocking = false
    override val supportsStar = false
    override val supportsPin = false

    val verificationMessageText: TextView by bindView(R.id.verificationMessageText)
}
