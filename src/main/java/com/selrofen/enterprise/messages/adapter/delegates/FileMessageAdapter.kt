/*
 * Renders file-attachment messages into view holders and turns taps on them into download,
 * decrypt, open or export actions. A full bind sets the name, size, extension and the widgets for
 * the current state. A partial bind refreshes only the state or the search-highlighted name. The
 * state is read from the file manager by the file's guid on every bind, and progress comes from
 * the message adapter's fileProgress map, so the widgets show whatever those hold at that moment.
 * Click handlers look up the model by the holder's current adapter position, so a recycled holder
 * acts on the row it now shows.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ChatAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.viewholder.FileMessageViewHolder
import com.selrofen.enterprise.util.MIME_PDF
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.downloadAttachment
import com.selrofen.enterprise.util.formatAsSize
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.visible
import com.selrofen.files.FileManager
import com.selrofen.files.FileState

/**
 * Both layouts can be swapped by the caller; the view holder inflates the content layout inside
 * the container layout it is given.
 */
class FileMessageAdapter(private val messageAdapter: MessageAdapter, context: Context, fileManager: FileManager, @LayoutRes private val containerLayout: Int = R.layout.layout_message_chat_bubble, @LayoutRes private val contentLayout: Int = R.layout.layout_message_content_file)
    : BaseAttachmentAdapter<FileMessageViewHolder, FileMessageModel>(messageAdapter, context, fileManager) {

    /**
     * Resolved once from the theme at construction and reused for every search highlight of a file
     * name.
     */
    private val highlightColor: Int = ViewUtil.getAttributeColor(context, R.attr.search_highlight_color)

    override fun onCreateViewHolder(parent: ViewGroup): FileMessageViewHolder {
        // Listeners are attached once per holder rather than on every bind, which works because
        // they read the current row's data at click time.
        return FileMessageViewHolder(parent, containerLayout, contentLayout).also {
            bindClickListeners(it)
        }
    }

    override fun onBindViewHolder(holder: FileMessageViewHolder, item: FileMessageModel, payload: List<Any>) {
        // An empty payload means a full rebind; otherwise only the parts named in the payloads are
        // refreshed.
        if (payload.isEmpty()) {
            bindFileInfo(holder, item)
            bindFileState(holder, item)
        } else {
            payload.forEach {
                (it as List<*>).forEach {
                    when {
                        it == MessagePartialUpdate.FILE_STATE -> {
                            bindFileState(holder, item)
                        }
                        it == MessagePartialUpdate.SEARCH_TERM -> {
                            bindFileName(holder, item)
                        }
                    }
                }
            }
        }
    }

    private fun bindClickListeners(holder: FileMessageViewHolder) {
        // Tap and long-press handling exists only when the base adapter is a ChatAdapter; in any
        // other adapter the content does not react to touches.
        if (adapter is ChatAdapter) {
            holder.messageContent.setOnClickListener {
                // getOrNull covers a holder with no valid position, such as -1, and the safe cast
                // covers a row that is no longer a file message; in either case the tap does
                // nothing.
                val data = messageAdapter.data.getOrNull(holder.adapterPosition) as? FileMessageModel ?: return@setOnClickListener
                when (fileManager.getFileState(data.metaData.guid)) {
                    // A first download leaves the file encrypted, while a retry after
                    // FailedDownload passes decryptAfterDownloading = true.
                    FileState.NeedsDownload -> fileManager.downloadAttachment(context, data.metaData, decryptAfterDownloading = false)
                    FileState.Encrypted -> startFileDecryption(data.metaData, openAfterDecrypting = true)
                    FileState.Decrypted -> {
                        // A PDF is shown inside the app only when shouldRenderPDFLocally is set;
                        // every other decrypted file goes to openFileExternally.
                        if (shouldRenderPDFLocally && data.metaData.mimeType == MIME_PDF) {
                            displayAttachment(data.metaData)
                        } else {
                            openFileExternally(data.metaData)
                        }
                    }
                    FileState.FailedDownload -> fileManager.downloadAttachment(context, data.metaData, decryptAfterDownloading = true)
                    FileState.FailedDecrypting -> startFileDecryption(data.metaData, openAfterDecrypting = true)
                    else -> {
                        //Do nothing, state does not support interaction
                    }
                }
            }
            holder.messageContent.setOnLongClickListener {
                // Returning true even when no model is found still consumes the long press.
                val data = messageAdapter.data.getOrNull(holder.adapterPosition) as? FileMessageModel ?: return@setOnLongClickListener true
                when (fileManager.getFileState(data.metaData.guid)) {
                    // Export is offered whether or not the file has been decrypted yet.
                    FileState.Encrypted -> displayExportFileDialog(data.metaData)
                    FileState.Decrypted -> displayExportFileDialog(data.metaData)
                    else -> {
                        //Do nothing, state does not support interaction
                    }
                }
                true
            }
        }
    }

    private fun bindFileInfo(holder: FileMessageViewHolder, item: FileMessageModel) {
        bindFileName(holder, item)

        // The size is formatted from the metadata on every full bind; it is not refreshed by
        // partial updates.
        holder.fileSizeText?.text = item.metaData.size.formatAsSize()

        // The extension is the text after the last dot, e.g. "report.tar.gz" gives "GZ". A name
        // with no dot clears both extension views.
        var extDelimiterIndex = item.metaData.name.lastIndexOf(".")
        if (extDelimiterIndex > -1) {
            holder.fileExtensionText?.text = item.metaData.name.substring(extDelimiterIndex + 1).toUpperCase()
            holder.fileContainerExtension?.text = item.metaData.name.substring(extDelimiterIndex + 1).toUpperCase()
        } else {
            holder.fileExtensionText?.text = ""
            holder.fileContainerExtension?.text = ""
        }
    }

    private fun bindFileName(holder: FileMessageViewHolder, item: FileMessageModel) {
        // Highlights the adapter's current searchTerm in the name, which is why a SEARCH_TERM
        // partial update re-runs only this method.
        holder.fileNameText?.text = StringUtils.highlightText(item.metaData.name, messageAdapter.context, selfUser, highlightColor, emptyList(), highlightThis = messageAdapter.searchTerm)
    }

    private fun bindFileState(holder: FileMessageViewHolder, item: FileMessageModel) {
        val state = fileManager.getFileState(item.metaData.guid)
        // With no entry for the guid, progress is 0, and toInt drops any fraction.
        val progress = messageAdapter.fileProgress[item.metaData.guid]?.toInt() ?: 0
        // Downloading and Uploading also get the horizontal network bar, while Encrypting and
        // Decrypting show only the indeterminate spinner and the action text.
        when (state) {
            FileState.NeedsDownload -> showNeedsDownloadState(holder)
            FileState.Downloading -> showLoadingState(holder, item, state, progress, true)
            FileState.Uploading -> showLoadingState(holder, item, state, progress, true)
            FileState.Encrypting -> showLoadingState(holder, item, state, progress)
            FileState.Decrypting -> showLoadingState(holder, item, state, progress)
            FileState.Encrypted -> showDownloadedState(holder)
            FileState.Decrypted -> showDownloadedState(holder)
            FileState.FailedDownload -> showErrorState(holder, state)
            FileState.FailedEncrypting -> showErrorState(holder, state)
            FileState.FailedDecrypting -> showErrorState(holder, state)
            FileState.FailedUpload -> showErrorState(holder, state)
        }
    }

    private fun showNeedsDownloadState(holder: FileMessageViewHolder) {
        holder.fileStatusIcon?.setVisible(false)
        holder.fileProgressBar?.setVisible(false)
        holder.fileExtensionText?.setVisible(true)
        holder.fileDownloadButton?.visibility = View.VISIBLE
        holder.fileActionText?.visibility = View.INVISIBLE
        holder.fileNetworkProgressBar?.setVisible(false)
    }

    private fun showLoadingState(holder: FileMessageViewHolder, item: FileMessageModel, state: FileState, progress: Int, withHorizontalProgress: Boolean = false) {
        holder.fileStatusIcon?.setVisible(false)
        holder.fileExtensionText?.setVisible(false)
        holder.fileDownloadButton?.visibility = View.INVISIBLE
        holder.fileActionText?.visibility = View.VISIBLE
        // Visibility is set only when the bar is currently hidden, so repeated progress binds
        // leave a visible bar alone.
        if (holder.fileProgressBar?.visible == false) {
            holder.fileProgressBar?.setVisible(true)
        }

        if (withHorizontalProgress) {
            if (holder.fileNetworkProgressBar?.visible == false) {
                holder.fileNetworkProgressBar?.setVisible(true)
            }
            // The bar's maximum is the file size, so progress is measured against it: a size of
            // 2,000,000 with a progress entry of 500,000 fills a quarter of the bar.
            holder.fileNetworkProgressBar?.max = item.metaData.size.toInt()
            holder.fileNetworkProgressBar?.progress = progress
        }

        // bindFileState sends only these four states here, so the else branch is not reached from
        // it.
        when (state) {
            FileState.Decrypting -> {
                holder.fileActionText?.text = context.getString(R.string.file_decrypting)
            }
            FileState.Encrypting -> {
                holder.fileActionText?.text = context.getString(R.string.file_encrypting)
            }
            FileState.Downloading -> {
                holder.fileActionText?.text = context.getString(R.string.file_downloading)
            }
            FileState.Uploading -> {
                holder.fileActionText?.text = context.getString(R.string.file_uploading)
            }
            else -> {
                // Do nothing for other states
            }
        }
    }

    private fun showDownloadedState(holder: FileMessageViewHolder) {
        holder.fileStatusIcon?.setVisible(false)
        holder.fileProgressBar?.setVisible(false)
        holder.fileExtensionText?.setVisible(true)
        holder.fileDownloadButton?.visibility = View.INVISIBLE
        holder.fileActionText?.visibility = View.VISIBLE
        holder.fileNetworkProgressBar?.setVisible(false)
        // Encrypted and Decrypted files both read "tap to open"; tapping an encrypted one decrypts
        // it first and then opens it.
        holder.fileActionText?.text = context.getString(R.string.file_tap_to_open)
    }

    private fun showErrorState(holder: FileMessageViewHolder, state: FileState) {
        holder.fileProgressBar?.setVisible(false)
        // The extension is hidden for FailedDownload and FailedDecrypting, the two states that
        // show the error icon below.
        holder.fileExtensionText?.setVisible(state != FileState.FailedDownload && state != FileState.FailedDecrypting)
        // Only a failed download shows the download button, which matches the tap handler retrying
        // the download.
        holder.fileDownloadButton?.visibility = if (state == FileState.FailedDownload) View.VISIBLE else View.INVISIBLE
        holder.fileNetworkProgressBar?.setVisible(false)

        if (state == FileState.FailedDownload || state == FileState.FailedDecrypting) {
            holder.fileStatusIcon?.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_error_outline_white_24dp))
            holder.fileStatusIcon?.setVisible(true)
        } else {
            holder.fileStatusIcon?.setVisible(false)
        }

        // FailedEncrypting and FailedUpload end up with no icon, button or action text, and taps
        // on them do nothing; FailedDecrypting asks for a tap, which retries the decryption.
        if (state == FileState.FailedDecrypting) {
            holder.fileActionText?.text = context.getString(R.string.file_tap_to_decrypt)
            holder.fileActionText?.visibility = View.VISIBLE
        } else {
            holder.fileActionText?.visibility = View.INVISIBLE
        }
    }
}
