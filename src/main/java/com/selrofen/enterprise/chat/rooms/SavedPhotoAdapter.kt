package com.selrofen.enterprise.chat.rooms

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.adapter.delegates.BaseAttachmentAdapter
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.formatAsSize
import com.selrofen.enterprise.util.loadImageAttachmentPreview
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.util.SelrofenUtil
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import com.selrofen.files.FileState.Decrypting
import com.selrofen.files.FileState.Downloading
import com.selrofen.files.FileState.Encrypted
import com.selrofen.files.FileState.Encrypting
import com.selrofen.files.FileState.FailedDecrypting
import com.selrofen.files.FileState.FailedDownload
import com.selrofen.files.FileState.FailedEncrypting
import com.selrofen.files.FileState.FailedUpload
import com.selrofen.files.FileState.NeedsDownload
import com.selrofen.files.FileState.Uploading
import timber.log.Timber

@SuppressLint("SetTextI18n")
internal class SavedPhotoAdapter(
        private val savedItemsAdapter: SavedItemsAdapter,
        private val savedItemInteractor: SavedItemInteractor,
        context: Context,
        fileManager: FileManager,
        @LayoutRes private val containerLayout: Int = R.layout.layout_saved_item_container,
        @LayoutRes private val contentLayout: Int = R.layout.layout_saved_item_content_photo
) : BaseAttachmentAdapter<SavedPhotoViewHolder, SavedPhotoModel>(savedItemsAdapter, context, fileManager) {

    override fun onCreateViewHolder(parent: ViewGroup): SavedPhotoViewHolder {
        // Click listeners are attached once per holder, not per bind, so they look up the current
        // item from the adapter position when tapped.
        val holder = SavedPhotoViewHolder(parent, containerLayout, contentLayout)
        bindClickListeners(holder)
        return holder
    }

    override fun onBindViewHolder(holder: SavedPhotoViewHolder, item: SavedPhotoModel, payload: List<Any>) {
        // An empty payload means a full bind, which redoes listeners, state, name and options.
        if (payload.isEmpty()) {
            bindLongClickListener(holder)
            bindPhotoState(holder, item)
            bindFileName(holder, item)
            bindFileOptions(holder, item)
        } else {
            // Each payload entry is expected to be a list of partial-update keys; any other
            // payload type makes the cast throw. Only FILE_STATE causes a rebind here, and other
            // keys are ignored.
            payload.forEach {
                (it as List<*>).forEach { payloadItem ->
                    when (payloadItem) {
                        MessagePartialUpdate.FILE_STATE -> bindPhotoState(holder, item)
                    }
                }
            }
        }
    }

    private fun bindClickListeners(holder: SavedPhotoViewHolder) {
        holder.imageErrorView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!savedItemsAdapter.getDeleteMode()) {
                    // The item is read at click time because the holder may have been recycled to
                    // another row since it was created.
                    val item = savedItemsAdapter.data[holder.adapterPosition] as SavedPhotoModel
                    val fileState = fileManager.getFileState(item.metaData.guid)
                    when (fileState) {
                        FailedDownload -> {
                            fileManager.downloadAttachment(context, item.metaData, true)
                        }
                        FailedDecrypting -> {
                            startFileDecryption(item.metaData, false)
                        }
                        else -> {
                            Timber.e("Error clicked while in state: ${fileState.name}")
                        }
                    }
                }
            }
        })
        holder.photoContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!savedItemsAdapter.getDeleteMode()) {
                    val item = savedItemsAdapter.data[holder.adapterPosition] as SavedPhotoModel
                    when (fileManager.getFileState(item.metaData.guid)) {
                        // Uploading counts as viewable, matching bindPhotoState, which shows the
                        // completed state for it.
                        Uploading, FileState.Decrypted -> displayAttachment(item.metaData)
                        else -> {
                        }
                    }
                } else {
                    // In delete mode the tap is passed on to the row view, so the row's own click
                    // handling applies instead of opening the photo.
                    holder.itemView.performClick()
                }
            }
        })
    }

    /**
     * This is rebound on every full bind because it depends on deleteMode. The handler also
     * rechecks the mode in case it changed without a rebind.
     */
    private fun bindLongClickListener(holder: SavedPhotoViewHolder) {
        if (savedItemsAdapter.getDeleteMode()) {
            holder.photoContainer?.setOnLongClickListener(null)
        } else {
            holder.photoContainer?.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View): Boolean {
                    if (!savedItemsAdapter.getDeleteMode()) {
                        val item = savedItemsAdapter.data[holder.adapterPosition] as SavedPhotoModel
                        displayExportFileDialog(item.metaData)
                    }
                    return true
                }
            })
        }
    }

    private fun bindFileOptions(holder: SavedPhotoViewHolder, item: SavedPhotoModel) {
        // The options button is hidden in delete mode. Its listener uses the item from this bind,
        // which is fine because it is replaced on every full bind.
        holder.optionsButton?.setVisible(!savedItemsAdapter.getDeleteMode())
        holder.optionsButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                savedItemInteractor.showPhotoOptions(holder, item)
            }
        })
    }

    private fun bindFileName(holder: SavedPhotoViewHolder, item: SavedPhotoModel) {
        holder.imageFileName?.text = item.metaData.name
        holder.imageFileSize?.text = item.metaData.size.formatAsSize()
        // The sender line needs both a user and a timestamp. When either is missing, or the user
        // is unknown, it is made INVISIBLE so that it keeps its space, whereas modifiedText uses
        // GONE.
        if (item.file.fileMetadata.hasUploadedByUser() && item.file.fileMetadata.hasUploadedTimestamp()) {
            val selrofenUser = SelrofenUser.getUserWithServerIDHash(item.file.fileMetadata.uploadedByUser)
            if (selrofenUser != null) {
                holder.senderNameText?.visibility = View.VISIBLE
                holder.senderTimeText?.visibility = View.VISIBLE
                holder.senderNameText?.text = selrofenUser.primaryName
                holder.senderTimeText?.text = CoreUtils.formatTimestamp(item.file.fileMetadata.uploadedTimestamp, true, false)
            } else {
                holder.senderNameText?.visibility = View.INVISIBLE
                holder.senderTimeText?.visibility = View.INVISIBLE
            }
        } else {
            holder.senderNameText?.visibility = View.INVISIBLE
            holder.senderTimeText?.visibility = View.INVISIBLE
        }

        // A rename takes priority over a pin, so only one of the two lines is ever shown.
        if (item.file.fileMetadata.hasModifiedByUser() && item.file.fileMetadata.hasModifiedTimestamp()) {
            val selrofenUser = SelrofenUser.getUserWithServerIDHash(item.file.fileMetadata.modifiedByUser)
            if (selrofenUser != null) {
                holder.modifiedText?.visibility = View.VISIBLE
                val userName = selrofenUser.primaryName
                // The date is lowercased so it can be compared with the "today" and "yesterday"
                // strings. It can also then be used inside the sentence, where those words take a
                // different word order.
                val date = CoreUtils.formatTimestamp(item.file.fileMetadata.modifiedTimestamp, true, false).toLowerCase()
                if (date.equals(context.getString(R.string.today), true) || date.equals(context.getString(R.string.Yesterday), true)) {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_renamed_today_yesterday, date, userName)
                } else {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_renamed_by, userName, date)
                }
            } else {
                holder.modifiedText?.visibility = View.GONE
            }
        } else if (item.file.fileMetadata.hasPinnedByUser() && item.file.fileMetadata.hasPinnedTimestamp()) {
            val selrofenUser = SelrofenUser.getUserWithServerIDHash(item.file.fileMetadata.pinnedByUser)
            if (selrofenUser != null) {
                holder.modifiedText?.visibility = View.VISIBLE
                val userName = selrofenUser.primaryName
                val date = CoreUtils.formatTimestamp(item.file.fileMetadata.pinnedTimestamp, true, false).toLowerCase()
                if (date.equals(context.getString(R.string.today), true) || date.equals(context.getString(R.string.Yesterday), true)) {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_saved_today_yesterday, date, userName)
                } else {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_saved_by, userName, date)
                }
            } else {
                holder.modifiedText?.visibility = View.GONE
            }
        } else {
            holder.modifiedText?.visibility = View.GONE
        }
    }

    /**
     * Any state not listed leaves the views as they were.
     */
    private fun bindPhotoState(holder: SavedPhotoViewHolder, item: SavedPhotoModel) {
        when (fileManager.getFileState(item.metaData.guid)) {
            NeedsDownload -> {
                showLoadingState(holder)
                // When files are disabled, the loading state stays and no download is started.
                if (!SelrofenConfig.areFilesEnabled()) return
                fileManager.downloadAttachment(context, item.metaData, true)
            }
            Downloading -> {
                showLoadingState(holder)
            }
            Encrypting -> {
                showLoadingState(holder)
            }
            Decrypting -> {
                showLoadingState(holder)
            }
            Encrypted -> {
                showLoadingState(holder)
                // Every full bind or FILE_STATE update that finds the file still Encrypted calls
                // startFileDecryption again.
                startFileDecryption(item.metaData, false)
            }
            Uploading -> {
                showCompletedState(holder, item)
            }
            FileState.Decrypted -> {
                showCompletedState(holder, item)
            }
            FailedDownload -> {
                showErrorState(holder)
            }
            FailedEncrypting -> {
                showErrorState(holder)
            }
            FailedDecrypting -> {
                showErrorState(holder)
            }
            FailedUpload -> {
                showErrorState(holder)
            }
            else -> {
            }
        }
    }

    private fun showLoadingState(holder: SavedPhotoViewHolder) {
        // Disabling the container stops taps from opening a photo that is not ready yet.
        holder.photoContainer?.isEnabled = false
        holder.imageContentView?.setVisible(false)
        holder.imageErrorView?.setVisible(false)
        // setVisible is only called when the spinner is hidden, which avoids redundant visibility
        // changes on repeated updates.
        if (holder.imageLoadingView?.visible == false) {
            holder.imageLoadingView?.setVisible(true)
        }
    }

    private fun showCompletedState(holder: SavedPhotoViewHolder, item: SavedPhotoModel) {
        holder.photoContainer?.isEnabled = true
        holder.imageContentView?.setVisible(true)
        holder.imageErrorView?.setVisible(false)
        // The spinner stays visible until the view has a drawable, and it is also handed to the
        // preview loader below.
        holder.imageLoadingView?.setVisible(holder.imageContentView?.drawable == null)

        // Non-positive scaled sizes fall back to WRAP_CONTENT rather than fixing a zero or
        // negative size.
        val scaledImageDimensions = SelrofenUtil.getScaledImageDimension(item.metaData.width, item.metaData.height, 1024L)
        // Assigning layoutParams back to the view makes it request a new layout with the new size.
        holder.imageContentView?.layoutParams = holder.imageContentView?.layoutParams?.also {
            it.width = if (scaledImageDimensions.x > 0) scaledImageDimensions.x else ViewGroup.LayoutParams.WRAP_CONTENT
            it.height = if (scaledImageDimensions.y > 0) scaledImageDimensions.y else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        holder.imageContentView?.loadImageAttachmentPreview(item.metaData, 1024L, holder.imageLoadingView)
    }

    private fun showErrorState(holder: SavedPhotoViewHolder) {
        holder.photoContainer?.isEnabled = false
        holder.imageContentView?.setVisible(false)
        holder.imageErrorView?.setVisible(true)
        holder.imageLoadingView?.setVisible(false)
    }
}
