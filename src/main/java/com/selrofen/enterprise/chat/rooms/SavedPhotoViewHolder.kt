/*
 * View holder for a saved photo item. The base SavedItemViewHolder builds the container layout,
 * this class inflates the photo content layout into savedContent, and it then exposes that
 * content's views. Every view is bound optionally, so a content layout lacking one of these ids
 * yields null instead of failing.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import kotterknife.bindOptionalView
import pl.droidsonroids.gif.GifImageView

class SavedPhotoViewHolder(
    parent: ViewGroup,
    containerLayout: Int,
    @LayoutRes contentLayout: Int
) : SavedItemViewHolder(parent, containerLayout) {

    /**
     * The bindings below look up their ids lazily on first access, by which time this block has
     * inflated the content layout.
     */
    init {
        savedContent.inflate(contentLayout, true)
    }

    val photoContainer: View? by bindOptionalView(R.id.photoContent)

    val imageLoadingView: ProgressBar? by bindOptionalView(R.id.imageLoadingView)

    val imageErrorView: ImageView? by bindOptionalView(R.id.imageErrorView)

    val imageContentView: GifImageView? by bindOptionalView(R.id.imageContentView)

    val imageFileName: TextView? by bindOptionalView(R.id.fileText)

    val imageFileSize: TextView? by bindOptionalView(R.id.fileSizeText)

    val optionsButton: ImageView? by bindOptionalView(R.id.messageOptions)

    val senderTimeText: TextView? by bindOptionalView(R.id.senderTime)

    val senderNameText: TextView? by bindOptionalView(R.id.senderName)
    
    val modifiedText: TextView? by bindOptionalView(R.id.pinnedModifiedText)
}
