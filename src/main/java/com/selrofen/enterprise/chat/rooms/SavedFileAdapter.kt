/*
 * Binds rows of the saved-items list that show a file, and turns taps on them into file actions
 * chosen by the file's current FileState. A full bind fills the file name, the uploader line, the
 * renamed-or-saved line, the size and the extension, then the state views and the options button.
 * A partial bind whose payload carries MessagePartialUpdate.FILE_STATE redraws only the state
 * views. All handlers read the delete mode, the item list and the progress map from
 * savedItemsAdapter when they run, so they follow changes made after the row was bound.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintSet

import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.adapter.delegates.BaseAttachmentAdapter
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.MIME_PDF
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.formatAsSize
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.files.FileManager
import com.selrofen.files.FileState

/**
 * The context and fileManager used in the methods below are reached through BaseAttachmentAdapter.
 * The two layout ids are passed straight into each SavedFileViewHolder.
 */
internal class SavedFileAdapter(
    private val savedItemsAdapter: SavedItemsAdapter,
    private val savedItemInteractor: SavedItemInteractor,
    context: Context,
    fileManager: FileManager,
    private val containerLayout: Int = R.layout.layout_saved_item_container,
    private val contentLayout: Int = R.layout.layout_saved_item_content_file
) : BaseAttachmentAdapter<SavedFileViewHolder, SavedFileModel>(savedItemsAdapter, context, fileManager) {
    /**
     * Margin passed to every ConstraintSet.connect call below, between the end of the file name
     * and the control placed beside it.
     */
    private val value8dp = ContextUtils.toDp(context, 8)

    /**
     * The tap listener is attached once per holder, not on every bind. It finds its item through
     * adapterPosition at tap time, so a recycled holder never acts on a stale item.
     */
    override fun onCreateViewHolder(parent: ViewGroup): SavedFileViewHolder {
        return SavedFileViewHolder(parent, containerLayout, contentLayout).also {
            bindClickListeners(it)
        }
    }

    /**
     * An empty payload means a full bind. Otherwise each payload entry must be a List, or the cast
     * throws. Update keys other than FILE_STATE are ignored.
     */
    override fun onBindViewHolder(holder: SavedFileViewHolder, item: SavedFileModel, payload: List<Any>) {
        if (payload.isEmpty()) {
            bindLongClickListener(holder)
            bindFileInfo(holder, item)
            bindFileState(holder, item)
            bindFileOptions(holder, item)
        } else {
            payload.forEach {
                (it as List<*>).forEach { update ->
                    if (update == MessagePartialUpdate.FILE_STATE) bindFileState(holder, item)
                }
            }
        }
    }

    /**
     * The action follows the state at tap time: Encrypted or FailedDecrypting starts decryption,
     * NeedsDownload downloads with false, and FailedDownload downloads with true. Decrypted opens
     * the file, inside the app only when shouldRenderPDFLocally is set and the MIME type is
     * MIME_PDF. Any other state, such as Downloading, does nothing.
     */
    private fun bindClickListeners(holder: SavedFileViewHolder) {
        holder.fileContent?.setOnClickListener {
            if (!savedItemsAdapter.getDeleteMode()) {
                val file = savedItemsAdapter.data[holder.adapterPosition] as SavedFileModel
                when (fileManager.getFileState(file.metaData.guid)) {
                    FileState.Encrypted                                  -> startFileDecryption(file.metaData, true)
                    FileState.Decrypted                                  -> {
                        if (shouldRenderPDFLocally && file.metaData.mimeType == MIME_PDF) displayAttachment(file.metaData)
                        else openFileExternally(file.metaData)
                    }
                    FileState.FailedDecrypting                           -> startFileDecryption(file.metaData, true)
                    FileState.NeedsDownload                              -> fileManager.downloadAttachment(context, file.metaData, false)
                    FileState.FailedDownload                             -> fileManager.downloadAttachment(context, file.metaData, true)
                    else                                                 -> {
                    }
                }
            } else {
                // In delete mode the tap goes to the row's own click handling instead of opening
                // the file.
                holder.itemView.performClick()
            }
        }
    }

    /**
     * This runs on each full bind because it depends on the delete mode, which the tap listener
     * checks only when tapped.
     */
    private fun bindLongClickListener(holder: SavedFileViewHolder) {
        if (savedItemsAdapter.getDeleteMode()) {
            holder.fileContent?.setOnLongClickListener(null)
        } else {
            holder.fileContent?.setOnLongClickListener {
                // The mode is checked again because it can change after this listener was set and
                // before the row is rebound.
                if (!savedItemsAdapter.getDeleteMode()) {
                    val file = savedItemsAdapter.data[holder.adapterPosition] as SavedFileModel
                    when (fileManager.getFileState(file.metaData.guid)) {
                        FileState.Encrypted -> displayExportFileDialog(file.metaData)
                        FileState.Decrypted -> displayExportFileDialog(file.metaData)
                        else                -> {
                        }
                    }
                }
                // The long press is consumed in every state, even when no export dialog is shown.
                true
            }
        }
    }

    /**
     * The button is hidden in delete mode. Its listener captures the item bound here, not one
     * looked up by position.
     */
    private fun bindFileOptions(holder: SavedFileViewHolder, item: SavedFileModel) {
        holder.optionsButton?.visible = !savedItemsAdapter.getDeleteMode()
        holder.optionsButton?.setOnClickListener { savedItemInteractor.showFileOptions(holder, item) }
    }

    private fun bindFileInfo(holder: SavedFileViewHolder, item: SavedFileModel) {
        bindFileName(holder, item)

        // The uploader line shows only when both the uploader and the timestamp are present and
        // the user is found. Otherwise the line is INVISIBLE, so it still takes up its space.
        if (item.file.fileMetadata.hasUploadedByUser() && item.file.fileMetadata.hasUploadedTimestamp()) {
            val user = SelrofenUser.getUserWithServerIDHash(item.file.fileMetadata.uploadedByUser)
            if (user != null) {
                holder.senderNameText?.visibility = TextView.VISIBLE
                holder.senderTimeText?.visibility = TextView.VISIBLE
                holder.senderNameText?.text = user.primaryName
                holder.senderTimeText?.text = CoreUtils.formatTimestamp(item.file.fileMetadata.uploadedTimestamp, true, false)
            } else {
                holder.senderNameText?.visibility = TextView.INVISIBLE
                holder.senderTimeText?.visibility = TextView.INVISIBLE
            }
        } else {
            holder.senderNameText?.visibility = TextView.INVISIBLE
            holder.senderTimeText?.visibility = TextView.INVISIBLE
        }

        // A rename takes priority over a pin. Only when there is no complete rename record is the
        // pinned record used. If neither applies, or the user is unknown, the line is GONE.
        if (item.file.fileMetadata.hasModifiedByUser() && item.file.fileMetadata.hasModifiedTimestamp()) {
            val user = SelrofenUser.getUserWithServerIDHash(item.file.fileMetadata.modifiedByUser)
            if (user != null) {
                holder.modifiedText?.visibility = TextView.VISIBLE
                val name = user.primaryName
                // The formatted date is lowercased and compared to the today and Yesterday
                // strings, ignoring case. A relative word uses the format that takes the date
                // first, and any other date uses the format that takes the name first.
                val date = CoreUtils.formatTimestamp(item.file.fileMetadata.modifiedTimestamp, true, false).toLowerCase()
                if (date.equals(context.getString(R.string.today), true) || date.equals(context.getString(R.string.Yesterday), true)) {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_renamed_today_yesterday, date, name)
                } else {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_renamed_by, name, date)
                }
            } else {
                holder.modifiedText?.visibility = TextView.GONE
            }
        } else if (item.file.fileMetadata.hasPinnedByUser() && item.file.fileMetadata.hasPinnedTimestamp()) {
            val user = SelrofenUser.getUserWithServerIDHash(item.file.fileMetadata.pinnedByUser)
            if (user != null) {
                holder.modifiedText?.visibility = TextView.VISIBLE
                val name = user.primaryName
                // The pinned branch uses the same matching as the rename branch, with the saved
                // wording in place of the renamed wording.
                val date = CoreUtils.formatTimestamp(item.file.fileMetadata.pinnedTimestamp, true, false).toLowerCase()
                if (date.equals(context.getString(R.string.today), true) || date.equals(context.getString(R.string.Yesterday), true)) {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_saved_today_yesterday, date, name)
                } else {
                    holder.modifiedText?.text = context.getString(R.string.saved_items_saved_by, name, date)
                }
            } else {
                holder.modifiedText?.visibility = TextView.GONE
            }
        } else {
            holder.modifiedText?.visibility = TextView.GONE
        }

        holder.fileSizeText?.text = item.metaData.size.formatAsSize()

        // Extension is the text after the last period.
        val startIndex = item.metaData.name.lastIndexOf(".")
        // For example, "report.final.pdf" gives index 12 and the text "PDF". A name with no period
        // leaves the extension view's text as it was.
        if (startIndex > -1) {
            holder.fileExtensionText?.text = item.metaData.name.substring(startIndex + 1).toUpperCase()
        }
    }

    private fun bindFileName(holder: SavedFileViewHolder, item: SavedFileModel) {
        holder.fileNameText?.text = item.metaData.name
    }

    /**
     * Progress comes from savedItemsAdapter.fileProgress by guid and is 0 when there is no entry.
     * Only network transfers get the horizontal bar. Other states leave the views untouched.
     */
    private fun bindFileState(holder: SavedFileViewHolder, item: SavedFileModel) {
        val fileState = fileManager.getFileState(item.metaData.guid)
        val fileProgress = savedItemsAdapter.fileProgress[item.metaData.guid]?.toInt() ?: 0
        when (fileState) {
            FileState.NeedsDownload                            -> showNeedsDownloadState(holder)
            FileState.Downloading, FileState.Uploading         -> showLoadingState(holder, item, fileState, fileProgress, true)
            FileState.Encrypting, FileState.Decrypting         -> showLoadingState(holder, item, fileState, fileProgress)
            FileState.Encrypted, FileState.Decrypted           -> showDownloadedState(holder)
            FileState.FailedDownload, FileState.FailedEncrypting,
            FileState.FailedDecrypting, FileState.FailedUpload -> showErrorState(holder, fileState)
            else                                               -> {
            }
        }
    }

    /**
     * The extension is shown with no icon. The download button is offered unless the list is in
     * delete mode.
     */
    private fun showNeedsDownloadState(holder: SavedFileViewHolder) {
        holder.fileStatusIcon?.visible = false
        holder.fileProgressBar?.visible = false
        holder.fileExtensionText?.visible = true
        if (!savedItemsAdapter.getDeleteMode()) holder.fileDownloadButton?.visibility = View.VISIBLE
        else holder.fileDownloadButton?.visibility = View.INVISIBLE
        holder.fileActionText?.visibility = View.INVISIBLE
        holder.fileNetworkProgressBar?.visible = false
        // The anchor of the file name's end is set again on every state change, because each state
        // shows a different control beside the name. Without this the name could run under that
        // control.
        if (holder.fileActionText != null) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(holder.fileLayout)
            constraintSet.connect(holder.fileNameText!!.id, ConstraintSet.END, holder.fileDownloadButton!!.id, ConstraintSet.START, value8dp)
            constraintSet.applyTo(holder.fileLayout)
        }
    }

    /**
     * Both progress bars are shown. The horizontal bar also gets the state's progress, and the
     * action text names the operation under way.
     */
    private fun showLoadingState(
        holder: SavedFileViewHolder,
        item: SavedFileModel,
        state: FileState,
        progress: Int,
        withHorizontalProgress: Boolean = false
    ) {

        holder.fileStatusIcon?.visible = false
        holder.fileExtensionText?.visible = false
        holder.fileDownloadButton?.visibility = View.INVISIBLE
        if (!savedItemsAdapter.getDeleteMode()) holder.fileActionText?.visibility = View.VISIBLE
        else holder.fileActionText?.visibility = View.INVISIBLE
        if (holder.fileProgressBar?.visible == false) {
            holder.fileProgressBar?.visible = true
        }
        // The bar's max is the file size, so progress must be in the same unit as the size. For
        // example, a size of 2,000,000 with progress 500,000 fills a quarter of the bar.
        if (withHorizontalProgress) {
            if (holder.fileNetworkProgressBar?.visible == false) {
                holder.fileNetworkProgressBar?.visible = true
            }
            holder.fileNetworkProgressBar?.max = item.metaData.size.toInt()
            holder.fileNetworkProgressBar?.progress = progress
        }
        when (state) {
            FileState.Decrypting  -> holder.fileActionText?.text = context.getString(R.string.file_decrypting)
            FileState.Encrypting  -> holder.fileActionText?.text = context.getString(R.string.file_encrypting)
            FileState.Downloading -> holder.fileActionText?.text = context.getString(R.string.file_downloading)
            FileState.Uploading   -> holder.fileActionText?.text = context.getString(R.string.file_uploading)
            else                  -> {
            }
        }

        if (holder.fileActionText != null) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(holder.fileLayout)
            constraintSet.connect(holder.fileNameText!!.id, ConstraintSet.END, holder.fileActionText!!.id, ConstraintSet.START, value8dp)
            constraintSet.applyTo(holder.fileLayout)
        }
    }

    /**
     * A checkmark icon tinted with primary_1 replaces the progress bar, and the action text reads
     * tap-to-open.
     */
    private fun showDownloadedState(holder: SavedFileViewHolder) {
        holder.fileStatusIcon?.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_file_checkmark, ViewUtil.getAttributeResID(context, R.attr.primary_1)))
        holder.fileStatusIcon?.visible = true
        holder.fileProgressBar?.visible = false
        holder.fileExtensionText?.visible = true
        holder.fileDownloadButton?.visibility = View.INVISIBLE
        // In delete mode the action text is GONE here, while the other states use INVISIBLE.
        if (!savedItemsAdapter.getDeleteMode()) holder.fileActionText?.visibility = View.VISIBLE
        else holder.fileActionText?.visibility = View.GONE
        holder.fileNetworkProgressBar?.visible = false
        holder.fileActionText?.text = context.getString(R.string.file_tap_to_open)

        // The file name ends at the action text, which shows the tap-to-open label.
        if (holder.fileActionText != null) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(holder.fileLayout)
            constraintSet.connect(holder.fileNameText!!.id, ConstraintSet.END, holder.fileActionText!!.id, ConstraintSet.START, value8dp)
            constraintSet.applyTo(holder.fileLayout)
        }
    }

    // Displays the error state for a failed file operation
    private fun showErrorState(holder: SavedFileViewHolder, state: FileState) {
        holder.fileProgressBar?.visible = false
        // The extension is hidden only for the two failures that show the error icon in its place.
        holder.fileExtensionText?.visible = state != FileState.FailedDownload && state != FileState.FailedDecrypting
        // Only FailedDownload offers the download button, and only outside delete mode, which
        // matches the tap handler retrying that download.
        holder.fileDownloadButton?.visibility = if (state == FileState.FailedDownload && !savedItemsAdapter.getDeleteMode()) View.VISIBLE else View.INVISIBLE
        holder.fileNetworkProgressBar?.visible = false

        when (state) {
            FileState.FailedDownload, FileState.FailedDecrypting -> {
                holder.fileStatusIcon?.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_error_outline_white_24dp, ViewUtil.getAttributeResID(context, R.attr.primary_1)))
                holder.fileStatusIcon?.visible = true
            }
            else                                                 -> holder.fileStatusIcon?.visible = false
        }

        // Only FailedDecrypting shows an action label. It matches the tap handler, which starts
        // decryption again for that state.
        if (state == FileState.FailedDecrypting) {
            holder.fileActionText?.text = context.getString(R.string.file_tap_to_decrypt)
            if (!savedItemsAdapter.getDeleteMode()) holder.fileActionText?.visibility = View.VISIBLE
            else holder.fileActionText?.visibility = View.INVISIBLE
        } else {
            holder.fileActionText?.visibility = View.INVISIBLE
        }

        // In every error state the file name ends at the download button, even when the button is
        // invisible. INVISIBLE keeps the button's space in the layout.
        if (holder.fileActionText != null) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(holder.fileLayout)
            constraintSet.connect(holder.fileNameText!!.id, ConstraintSet.END, holder.fileDownloadButton!!.id, ConstraintSet.START, value8dp)
            constraintSet.applyTo(holder.fileLayout)
        }
    }
}
