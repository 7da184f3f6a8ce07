/*
 * Holds the views of a message that shows a file. The constructor inflates the given content
 * layout into the inherited messageContent, and each file view is then found by id on first use.
 * Reply and reactions are enabled for this message type.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import kotterknife.bindOptionalView

class FileMessageViewHolder(
    parent: ViewGroup,
    containerLayout: Int,
    contentLayout: Int
) : MessageViewHolder(parent, containerLayout) {
    override val supportsReply = true
    override val supportsReactions = true

    /**
     * Every binding here is optional, so a content layout that lacks one of these ids yields null
     * instead of failing, and callers must null-check each view.
     */
    val fileLayout: ConstraintLayout? by bindOptionalView(R.id.fileLayout)
    val fileNameText: TextView? by bindOptionalView(R.id.fileNameText)
    val fileSizeText: TextView? by bindOptionalView(R.id.fileSizeText)
    val fileDownloadButton: View? by bindOptionalView(R.id.fileDownloadButton)
    val fileActionText: TextView? by bindOptionalView(R.id.fileActionText)
    val fileExtensionText: TextView? by bindOptionalView(R.id.fileExtensionText)
    val fileProgressBar: ProgressBar? by bindOptionalView(R.id.fileProgressBar)
    val fileStatusIcon: ImageView? by bindOptionalView(R.id.fileStatusIcon)
    val fileNetworkProgressBar: ProgressBar? by bindOptionalView(R.id.fileNetworkProgressBar)

    /**
     * This runs after the base constructor has set up messageContent. None of the lazy bindings
     * above should be read before this inflation.
     */
    init {
        messageContent.inflate(contentLayout, attachToRoot = true)
    }
}
