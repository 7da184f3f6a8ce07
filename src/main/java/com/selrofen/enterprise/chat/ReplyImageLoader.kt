/*
 * Loads the preview of the photo being replied to into the given image view. It passes along the
 * progress bar from the fragment's reply layout, and can run as a plain function or through
 * loadImage.
 */
package com.selrofen.enterprise.chat

import android.content.res.Resources
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.util.loadImageAttachmentPreview

internal class ReplyImageLoader(private val imageView: ImageView, private val fragment: ConversationFragment, private val resources: Resources, private val message: MessageModel) : () -> Unit {

    fun loadImage() {
        // The message must be a PhotoMessageModel or the cast throws. requireView also needs the
        // fragment's view to exist when this runs.
        imageView.loadImageAttachmentPreview((message as PhotoMessageModel).metaData, 250L, fragment.requireView().findViewById<View>(R.id.replyLayout).findViewById<ProgressBar>(R.id.replyImageLoadingView))
    }

    override fun invoke() {
        loadImage()
    }
}
