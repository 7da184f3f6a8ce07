/*
 * Holds one saved-file row for a RecyclerView. The superclass inflates the container layout, then
 * init inflates the content layout into its savedContent group. Every file, sender and option view
 * is then looked up optionally from the combined view tree.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import kotterknife.bindOptionalView

class SavedFileViewHolder(parent: ViewGroup, @LayoutRes containerLayout: Int, @LayoutRes contentLayout: Int) : SavedItemViewHolder(
    parent, containerLayout
) {
    /**
     * Each binding resolves lazily on first access and yields null when neither the container nor
     * the content layout has a view with that id, so callers must null-check.
     */
    val fileLayout: ConstraintLayout? by bindOptionalView(R.id.fileLayout)
    val fileContent: RelativeLayout? by bindOptionalView(R.id.fileContent)
    val fileStatusIcon: ImageView? by bindOptionalView(R.id.fileStatusIcon)
    val fileProgressBar: ProgressBar? by bindOptionalView(R.id.fileProgressBar)
    val fileExtensionText: TextView? by bindOptionalView(R.id.fileExtensionText)
    val fileNameText: TextView? by bindOptionalView(R.id.fileNameText)
    val fileSizeText: TextView? by bindOptionalView(R.id.fileSizeText)
    val fileDownloadButton: View? by bindOptionalView(R.id.fileDownloadButton)
    val fileActionText: TextView? by bindOptionalView(R.id.fileActionText)
    val fileNetworkProgressBar: ProgressBar? by bindOptionalView(R.id.fileNetworkProgressBar)

    val optionsButton: ImageView? by bindOptionalView(R.id.optionsButton)
    val senderTimeText: TextView? by bindOptionalView(R.id.senderTime)
    val senderNameText: TextView? by bindOptionalView(R.id.senderName)
    val modifiedText: TextView? by bindOptionalView(R.id.pinnedModifiedText)

    init {
        // Attaches the content layout to savedContent here, after the superclass constructor, so
        // the optional lookups above can find views from both layouts.
        savedContent.inflate(contentLayout, true)
    }
}
