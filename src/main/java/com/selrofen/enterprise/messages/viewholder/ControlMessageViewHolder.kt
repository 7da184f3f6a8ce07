/*
 * Control message row with no separate container: its one layout goes straight to the base holder.
 * Every capability it sets is off except the date header. Its text view is required and its icon
 * is optional.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.selrofen.enterprise.R
import kotterknife.bindOptionalView
import kotterknife.bindView

class ControlMessageViewHolder(parent: ViewGroup, contentLayout: Int) : MessageViewHolder(parent, contentLayout) {

    override val supportsBubbleLayout = false
    override val supportsDateHeader = true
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

    val controlMessageText: TextView by bindView(R.id.controlMessageText)
    /**
     * Null when the layout has no controlMessageIcon view, so callers must handle layouts without
     * an icon.
     */
    val controlMessageIcon: ImageView? by bindOptionalView(R.id.controlMessageIcon)

}
