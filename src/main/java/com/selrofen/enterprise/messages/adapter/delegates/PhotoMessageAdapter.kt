/*
 * Shows photo messages in a list. On each bind it reads the attachment's file state from the file
 * manager and shows a loading, error or finished view, starting a download or decryption when the
 * state calls for it. Click handlers are set once, when a view holder is created. They look up the
 * item by adapter position at click time, so a recycled row acts on its current message. A full
 * bind redraws the photo state and the file name; a partial bind redraws only the parts named in
 * the payload.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView.ScaleType.CENTER_CROP
import android.widget.ImageView.ScaleType.FIT_CENTER
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ChatAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.viewholder.PhotoMessageViewHolder
import com.selrofen.enterprise.search.adapter.ConsolidatedSearchAdapter
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenUtil
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.loadImageAttachmentPreview
import com.selrofen.enterprise.util.visible
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import timber.log.Timber

/**
 * The two layout parameters let callers swap the bubble and content layouts, and the parent
 * adapter type decides whether content clicks are wired.
 */
class PhotoMessageAdapter(
    private val messageAdapter: MessageAdapter,
    context: Context,
    fileManager: FileManager,
    private val containerLayout: Int = R.layout.layout_message_chat_bubble,
    private val contentLayout: Int = R.layout.layout_message_content_photo
) : BaseAttachmentAdapter<PhotoMessageViewHolder, PhotoMessageModel>(messageAdapter, context, fileManager) {

    /**
     * These three values are read once, at construction, so later preference or session changes
     * only apply to adapters created afterwards.
     */
    private val shouldPrefetch = PreferenceUtil.shouldPrefetchPhotos(context)
    /**
     * The non-null assertion means an active session must exist when this adapter is built, or
     * construction throws.
     */
    private val autoUnlock = SelrofenSession.getActiveSession()!!.settings.isUnlockMessagesEnabled
    private val highlightColor = ViewUtil.getAttributeColor(context, R.attr.search_highlight_color)

    override fun onCreateViewHolder(parent: ViewGroup): PhotoMessageViewHolder {
        val viewHolder = PhotoMessageViewHolder(
                parent,
                containerLayout,
                contentLayout)
        bindClickListeners(viewHolder)
        return viewHolder
    }

    /**
     * An empty payload means a full rebind. Otherwise each payload entry is cast to a list of
     * update flags, and any flag not handled here is ignored.
     */
    override fun onBindViewHolder(holder: PhotoMessageViewHolder, item: PhotoMessageModel, payload: List<Any>) {
        if (payload.isEmpty()) {
            bindPhotoState(holder, item)
            bindFileName(holder, item)
        } else {
            for (partialPayload in payload) {
                for (singlePayload in (partialPayload as List<*>)) {
                    when (singlePayload) {
                        MessagePartialUpdate.READ_STATE -> bindPhotoState(holder, item)
                        MessagePartialUpdate.FILE_STATE -> bindPhotoState(holder, item)
                        MessagePartialUpdate.SEARCH_TERM -> {
                            bindFileName(holder, item)
                        }
                    }
                }
            }
        }
    }

    private fun bindFileName(holder: PhotoMessageViewHolder, item: PhotoMessageModel) {
        // The name gets a " - " prefix, and matches of the adapter's current search term are
        // highlighted in the theme's search colour.
        holder.imageFileName?.text = StringUtils.highlightText(" - ${item.metaData.name}", messageAdapter.context, selfUser, highlightColor, emptyList(), messageAdapter.searchTerm)
    }

    private fun bindClickListeners(holder: PhotoMessageViewHolder) {
        holder.imageErrorView?.setOnClickListener {
            // The position is resolved when the click happens, not when the handler is set, so the
            // lookup follows the item now in this row.
            val item = messageAdapter.data[holder.adapterPosition] as PhotoMessageModel

            val fileState = fileManager.getFileState(item.metaData.guid)
            // Only a failed download or a failed decryption can be retried from the error view.
            // Any other state just logs an error.
            when (fileState) {
                FileState.FailedDownload -> fileManager.downloadAttachment(context, item.metaData, true)
                FileState.FailedDecrypting -> startFileDecryption(item.metaData, false)
                else -> Timber.e("Error clicked while in state: $fileState")
            }
        }
        // Open and export actions are only wired inside a chat. In other adapters the photo does
        // not respond to taps.
        if (adapter is ChatAdapter) {
            holder.imageContentView?.setOnClickListener {
                val item = messageAdapter.data[holder.adapterPosition] as PhotoMessageModel

                when (fileManager.getFileState(item.metaData.guid)) {
                    FileState.Uploading -> displayAttachment(item.metaData)
                    FileState.Decrypted -> displayAttachment(item.metaData)
                    else -> Unit
                }
            }
            holder.imageContentView?.setOnLongClickListener {
                val item = messageAdapter.data[holder.adapterPosition] as PhotoMessageModel
                displayExportFileDialog(item.metaData)
                true
            }
        }
    }

    /**
     * Each bind re-reads the state, so calling this again after a state change moves the row to
     * the matching view.
     */
    private fun bindPhotoState(holder: PhotoMessageViewHolder, item: PhotoMessageModel) {
        when (fileManager.getFileState(item.metaData.guid)) {
            FileState.NeedsDownload -> {
                showLoadingState(holder)
                // The download is held back for unread messages unless auto-unlock or prefetch is
                // on. For example, if the message is unread and both settings are off, the spinner
                // stays and nothing is fetched.
                if (item.readState == ReadState.UNREAD && !autoUnlock && !shouldPrefetch) return
                if (!SelrofenConfig.areFilesEnabled()) return
                fileManager.downloadAttachment(context, item.metaData, true)
            }
            FileState.Downloading -> showLoadingState(holder)
            FileState.Encrypting -> showLoadingState(holder)
            FileState.Decrypting -> showLoadingState(holder)
            FileState.Encrypted -> {
                showLoadingState(holder)
                // Decryption is requested on every bind that finds the file still encrypted.
                startFileDecryption(item.metaData, false)
            }
            FileState.Uploading -> showCompletedState(holder, item)
            FileState.Decrypted -> showCompletedState(holder, item)
            FileState.FailedDownload -> showErrorState(holder)
            FileState.FailedEncrypting -> showErrorState(holder)
            FileState.FailedDecrypting -> showErrorState(holder)
            FileState.FailedUpload -> showErrorState(holder)
            else -> { }
        }
    }

    private fun showLoadingState(holder: PhotoMessageViewHolder) {
        holder.imageContentView?.visible = false
        holder.imageErrorView?.visible = false
        // The loading view's visibility is only written when it is not already shown.
        if (holder.imageLoadingView?.visible == false) {
            holder.imageLoadingView?.visible = true
        }
    }

    private fun showCompletedState(holder: PhotoMessageViewHolder, item: PhotoMessageModel) {
        holder.imageContentView?.visible = true
        holder.imageErrorView?.visible = false
        // The loading view stays visible until the image view has a drawable, and it is passed to
        // the preview loader below.
        holder.imageLoadingView?.visible = holder.imageContentView?.drawable == null

        val isTablet = holder.itemView.context.resources.getBoolean(R.bool.isTablet)
        // Search results load smaller previews
        val smallestDimens: Long = if (adapter is ConsolidatedSearchAdapter) 250 else 1024

        val screenWidthPixels: Int = holder.itemView.context.resources.displayMetrics.widthPixels
        // Tall images are capped at 55% of the screen height.
        val screenHeightPixels: Int = (holder.itemView.context.resources.displayMetrics.heightPixels * .55f).toInt()

        // For example, take a 1080×1920 photo. The ratio is about 1.78, so on a 1080×2340 phone
        // 1080×1.78 ≈ 1920 is at least 1287. That sends it to the tall branch: full width, height
        // fixed at 1287, centre-cropped.
        val ratio = item.metaData.height.toFloat() / item.metaData.width
        val dimension = SelrofenUtil.getScaledImageDimension(item.metaData.width, item.metaData.height, smallestDimens)

        if (isTablet) {
            holder.imageContentView?.scaleType = FIT_CENTER
            holder.imageContentView?.adjustViewBounds = false
            holder.imageContentView?.layoutParams?.apply {
                // A non-positive scaled size falls back to WRAP_CONTENT. The same rule is used in
                // the branches below.
                width = dimension.x.takeIf { it > 0 } ?: WRAP_CONTENT
                height = dimension.y.takeIf { it > 0 } ?: WRAP_CONTENT
            }
        } else if (item.metaData.height > item.metaData.width && (screenWidthPixels * ratio) >= screenHeightPixels) {
            holder.imageContentView?.scaleType = CENTER_CROP
            holder.imageContentView?.adjustViewBounds = false
            holder.imageContentView?.layoutParams?.apply {
                width = if (adapter is ConsolidatedSearchAdapter) dimension.x.takeIf { it > 0 } ?: WRAP_CONTENT else MATCH_PARENT
                height = if (adapter is ConsolidatedSearchAdapter) dimension.y.takeIf { it > 0 } ?: WRAP_CONTENT else screenHeightPixels
            }
        } else {
            holder.imageContentView?.scaleType = CENTER_CROP
            holder.imageContentView?.adjustViewBounds = true
            holder.imageContentView?.layoutParams?.apply {
                width = if (adapter is ConsolidatedSearchAdapter) dimension.x.takeIf { it > 0 } ?: WRAP_CONTENT else MATCH_PARENT
                height = if (adapter is ConsolidatedSearchAdapter) dimension.y.takeIf { it > 0 } ?: WRAP_CONTENT else WRAP_CONTENT
            }
        }

        // The preview is loaded at the same smallest-side size chosen above, after the layout
        // params are set.
        holder.imageContentView?.loadImageAttachmentPreview(
                item.metaData,
                smallestDimens,
                holder.imageLoadingView
        )
    }

    /**
     * The error view is the retry target handled in bindClickListeners.
     */
    private fun showErrorState(holder: PhotoMessageViewHolder) {
        holder.imageContentView?.visible = false
        holder.imageErrorView?.visible = true
        holder.imageLoadingView?.visible = false
    }
}
