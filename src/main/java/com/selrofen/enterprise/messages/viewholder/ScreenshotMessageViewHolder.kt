/*
 * Holds the views of a screenshot message row and passes its single layout straight to the base
 * holder as the holder's own view. Its flag overrides turn off every feature listed here except
 * the date header.
 */
package com.selrofen.enterprise.messages.viewholder

import android.widget.ImageView
import android.widget.TextView
import android.view.ViewGroup
import androidx.annotation.LayoutRes

import com.selrofen.enterprise.R

import kotterknife.bindOptionalView
import kotterknife.bindView

class ScreenshotMessageViewHolder(parent: ViewGroup, @LayoutRes contentLayout: Int) : MessageViewHolder(parent, contentLayout) {

    override val supportsBubbleLayout = false
    override val supportsSenderInfo = false
    override val supportsTimestamp = false
    override val supportsDateHeader = true
    override val supportsErrors = false
    override val supportsSentState = false
    override val supportsMoreOptions = false
    override val supportsDelete = false
    override val supportsResend = false
    override val supportsRecall = false
    override val supportsUnlocking = false
    override val supportsStar = false
    override val supportsPin = false

    /**
     * Bound lazily on first access, and, unlike the optional bindings, this binding fails rather
     * than returning null if the layout lacks this id.
     */
    val screenshotMessageText: TextView by bindView(R.id.screenshotMessageText)
    /**
     * Yields null when the layout has no icon view, so callers must check it.
     */
    val screenshotMessageIcon: ImageView? by bindOptionalView(R.id.screenshotMessageIcon)
}
