/*
 * Fills a file-management row for one message that carries a file. It labels the conversation,
 * sender and send time, and shows the file name and size. The delete button appears only when a
 * local copy of the file exists. One of four visual states is picked from the file manager's state
 * for the file's guid. Each show* method is open so subclasses can override it, and the base
 * versions each make exactly one of the four state views visible.
 */
package com.selrofen.enterprise.settings

import android.content.Context
import android.view.View
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.util.formatAsSize
import com.selrofen.enterprise.util.getFileMeta
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import com.selrofen.util.getDecryptedFile
import com.selrofen.util.getEncryptedFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.doAsync

abstract class BaseFileManagementAdapter<ViewHolder : BaseFileManagementViewHolder>(
    protected val context: Context,
    adapter: FileManagementAdapter,
    protected val convoRepository: ConvoRepository,
    protected val fileManager: FileManager,
    protected val clickListener: FileClickListener
) : DelegateAdapter<ViewHolder, SelrofenMessageInterface>(adapter) {

    /**
     * "dd" pads the day to two digits, and "h:mma" gives times like "9:05PM" with no space. Both
     * formats use the device locale captured when the adapter is built.
     */
    private val messageDateFormat = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
    private val messageTimeFormat = SimpleDateFormat("h:mma", Locale.getDefault())

    override fun onBindViewHolder(holder: ViewHolder, item: SelrofenMessageInterface, payload: List<Any>) {
        val file = item.getFileMeta()
        // The stored timestamp is in microseconds but Date takes milliseconds, so 1_500_000 µs
        // becomes 1500 ms and any sub-millisecond part is dropped.
        val messageDate = Date(TimeUnit.MICROSECONDS.toMillis(item.fullTimestampMicros()))

        // A group id with no stored conversation shows "N/A". Room types outside the three listed
        // show the bare name with no prefix.
        holder.convoNameText.text = convoRepository.get(item.vGroupId)
            ?.let {
                when (it.roomType) {
                    SelrofenConvo.RoomType.PRIVATE_CHAT -> "Chat: " + it.name
                    SelrofenConvo.RoomType.SECURE_ROOM -> "Room: " + it.name
                    SelrofenConvo.RoomType.GROUP_CONVERSATION -> "Group: " + it.name
                    else -> it.name
                }
            } ?: "N/A"

        holder.userNameText.text = item.sender.primaryName
        holder.messageDateText.text = messageDateFormat.format(messageDate)
        holder.messageTimeText.text = messageTimeFormat.format(messageDate)

        holder.fileNameText.text = file.name
        holder.fileSizeText.text = file.size.formatAsSize()

        val encryptedFile = context.getEncryptedFile(file.guid)
        val decryptedFile = context.getDecryptedFile(file)
        // Either copy is enough, so a file that was downloaded but never decrypted can still be
        // deleted.
        holder.deleteButton.visibility = if (encryptedFile.exists() || decryptedFile.exists()) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Look up the item at click time, since the holder may have been rebound
        holder.deleteButton.setOnClickListener {
            clickListener.onDeleteFilesClicked(getItem(holder))
        }

        holder.viewButton.setOnClickListener {
            clickListener.onViewMessageClicked(getItem(holder))
        }

        // The two in-progress states share the loading view and the two stored states share the
        // content view. Any other state falls to the error view.
        when (fileManager.getFileState(file.guid)) {
            FileState.NeedsDownload -> showDownloadState(holder, item)
            FileState.Downloading -> showLoadingState(holder, item)

            FileState.Encrypted -> showCompletedState(holder, item)
            FileState.Decrypting -> showLoadingState(holder, item)
            FileState.Decrypted -> showCompletedState(holder, item)

            else -> showErrorState(holder, item)
        }
    }

    /**
     * This is the only state that sets a download click handler. The listener stays attached after
     * the row moves to another state, but the button is then hidden.
     */
    open fun showDownloadState(holder: ViewHolder, item: SelrofenMessageInterface) {
        holder.downloadButton.visibility = View.VISIBLE
        holder.loadingView.visibility = View.GONE
        holder.contentView.visibility = View.GONE
        holder.errorView.visibility = View.GONE
        holder.downloadButton.setOnClickListener {
            // doAsync runs the download off the main thread. The metadata is read again from the
            // item captured when this state was shown.
            doAsync {
                val fileMetadata = item.getFileMeta()
                fileManager.downloadFile(
                    fileMetadata.guid,
                    fileMetadata.fileHash,
                    fileMetadata.domain
                )
            }
        }
    }

    /**
     * The item parameter is unused in this and the other base state methods and is there for
     * overrides.
     */
    open fun showLoadingState(holder: ViewHolder, item: SelrofenMessageInterface) {
        holder.downloadButton.visibility = View.GONE
        holder.loadingView.visibility = View.VISIBLE
        holder.contentView.visibility = View.GONE
        holder.errorView.visibility = View.GONE
    }

    /**
     * contentView comes from the subclass, so what "completed" shows depends on the holder type.
     */
    open fun showCompletedState(holder: ViewHolder, item: SelrofenMessageInterface) {
        holder.downloadButton.visibility = View.GONE
        holder.loadingView.visibility = View.GONE
        holder.contentView.visibility = View.VISIBLE
        holder.errorView.visibility = View.GONE
    }

    open fun showErrorState(holder: ViewHolder, item: SelrofenMessageInterface) {
        holder.downloadButton.visibility = View.GONE
        holder.loadingView.visibility = View.GONE
        holder.contentView.visibility = View.GONE
        holder.errorView.visibility = View.VISIBLE
    }
}
