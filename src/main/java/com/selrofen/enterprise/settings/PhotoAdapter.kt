/*
 * Binds image attachments in the file management list. Once a decrypted copy is on disk, the row
 * shows it; otherwise decryption starts in the background. showCompletedState first applies the
 * base adapter's completed-state binding. It then reads the message's file and image metadata, the
 * file manager's state for that guid and the decrypted file's path, and picks a branch from them.
 * GIFs become an animated drawable, and other images load through CachingManager, resized by
 * width.
 */
package com.selrofen.enterprise.settings

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.repository.ConvoRepository
import com.selrofen.enterprise.util.SelrofenUtil
import com.selrofen.enterprise.util.getFileMeta
import com.selrofen.enterprise.util.getImageMeta
import com.selrofen.files.FileDecryptionRequest
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import com.selrofen.imagecaching.CachingManager
import com.selrofen.util.getDecryptedFile
import org.jetbrains.anko.doAsync
import pl.droidsonroids.gif.GifDrawableBuilder

class PhotoAdapter(
    context: Context,
    adapter: FileManagementAdapter,
    convoRepository: ConvoRepository,
    fileManager: FileManager,
    clickListener: FileClickListener
) : BaseFileManagementAdapter<PhotoManagementViewHolder>(context, adapter, convoRepository, fileManager, clickListener) {

    override fun onCreateViewHolder(parent: ViewGroup): PhotoManagementViewHolder {
        return PhotoManagementViewHolder(parent)
    }

    override fun showCompletedState(holder: PhotoManagementViewHolder, item: SelrofenMessageInterface) {
        super.showCompletedState(holder, item)

        val fileMeta = item.getFileMeta()
        val imageMeta = item.getImageMeta()
        val state = fileManager.getFileState(fileMeta.guid)
        val file = context.getDecryptedFile(fileMeta)
        // Both checks matter: a Decrypted state whose file has vanished from disk falls through to
        // the decryption branch below.
        if (state == FileState.Decrypted && file.exists()) {
            if (fileMeta.mimetype == "image/gif") {
                val gifFromFile = GifDrawableBuilder()
                    .from(file)
                    .build()

                holder.contentView.setImageDrawable(gifFromFile)
            } else {
                // Only the x component of the scaled size is used below, and the image metadata is
                // bounded by 500.
                val size = SelrofenUtil.getScaledImageDimension(imageMeta.width, imageMeta.height, 500L)
                val request = CachingManager.with(context)
                    .load(file)
                // A width of 0 or less skips the resize call.
                if (size.x > 0) {
                    request.resize(size.x, 0)
                }
                request.into(holder.contentView as ImageView)
            }
        } else if (state != FileState.Decrypting && state != FileState.Encrypting && state != FileState.Downloading) {
            // Decryption runs off the main thread and targets the same directory and file name
            // that getDecryptedFile gave, so a later bind finds the result.
            doAsync {
                fileManager.decryptFile(FileDecryptionRequest(fileMeta.guid,
                    fileMeta.key.toByteArray(),
                    file.parentFile!!.absolutePath,
                    file.name,
                    true))
            }
        }
    }

}
