/*
 * Holds the views of a text message row, which can show a reply preview, a links area and a chip
 * group of buttons. The container layout becomes the holder's own view, and the content layout is
 * inflated into the base class's messageContent during construction. Every view here is bound
 * optionally and lazily, so a layout without a given id gives null for that view.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes

import com.google.android.material.chip.ChipGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import kotterknife.bindOptionalView

class TextMessageViewHolder(
    parent: ViewGroup,
    @LayoutRes containerLayout: Int,
    @LayoutRes contentLayout: Int
) : MessageViewHolder(parent, containerLayout) {

    override val supportsPin: Boolean = false
    override val supportsReply: Boolean = true
    override val supportsReactions: Boolean = true

    val messageText: TextView? by bindOptionalView(R.id.messageText)

    // Reply state layout
    val replyLayout: ViewGroup? by bindOptionalView(R.id.replyMessageLayout)
    val replyImagePreview: ImageView? by bindOptionalView(R.id.reply_preview_image)
    val replyImageLoadingView: ProgressBar? by bindOptionalView(R.id.reply_preview_loading_indicator)
    val replyFileExtensionText: TextView? by bindOptionalView(R.id.file_extension_text)
    val replySenderName: TextView? by bindOptionalView(R.id.replyMessageSenderName)
    val replyContent: TextView? by bindOptionalView(R.id.reply_message_content)
    val replyCloseButton: View? by bindOptionalView(R.id.reply_layout_close_button)

    val linksLayout: LinearLayout? by bindOptionalView(R.id.linksLayout)
    val messageButtonGroup: ChipGroup? by bindOptionalView(R.id.messageButtonGroup)

    /**
     * Runs after the base constructor has set up messageContent. The lazy bindings only look up
     * their ids on first read, so they can find views that live in this inflated content.
     */
    init {
        messageContent.inflate(contentLayout, true)
    }
}
