/*
 * Holds the views of a verification message row and uses its single layout directly as the
 * holder's view. It turns off the same features as the screenshot holder but leaves
 * supportsDateHeader at the base default. Its text view is required.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes

import com.selrofen.enterprise.R

import kotterknife.bindView

class VerificationMessageViewHolder(
    parent: ViewGroup,
    @LayoutRes contentLayout: Int
) : MessageViewHolder(parent, contentLayout) {

    override val supportsBubbleLayout = false
    override val supportsSenderInfo = false
    override val supportsTimestamp = false
    override val supportsErrors = false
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
