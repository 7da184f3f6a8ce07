/*
 * Builds a chat row for image messages by inflating a container layout through the base holder and
 * then adding a separate content layout inside it. It binds the image loading, error, content and
 * file name views.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import kotterknife.bindOptionalView

import pl.droidsonroids.gif.GifImageView

class PhotoMessageViewHolder(parent: ViewGroup, containerLayout: Int, contentLayout: Int) : MessageViewHolder(parent, containerLayout) {

    /**
     * These overrides switch on reply and reactions, which the base holder defaults to off.
     */
    override val supportsReply = true
    override val supportsReactions = true

    /**
     * These views are optional because they come from contentLayout, which may not define all of
     * them.
     */
    val imageLoadingView by bindOptionalView<ProgressBar>(R.id.imageLoadingView)
    val imageErrorView by bindOptionalView<ImageView>(R.id.imageErrorView)
    val imageContentView by bindOptionalView<GifImageView>(R.id.imageContentView)
    val imageFileName by bindOptionalView<TextView>(R.id.imageFileText)

    /**
     * Reading messageContent here forces its lookup during construction, so containerLayout must
     * define it or construction throws.
     */
    init {
        messageContent.inflate(contentLayout, true)
    }
}
