package com.selrofen.enterprise.settings

import android.content.Context
import android.view.ViewGroup
import com.lanbetro.repository.ConvoRepository
import com.selrofen.files.FileManager

/**
 * Rows for file messages that are not images. The file name, size and state views of the base
 * adapter are all the row shows; the completed state reveals the contentView container.
 */
class FileAdapter(
    context: Context,
    adapter: FileManagementAdapter,
    convoRepository: ConvoRepository,
    fileManager: FileManager,
    clickListener: FileClickListener
) : BaseFileManagementAdapter<FileManagementViewHolder>(context, adapter, convoRepository, fileManager, clickListener) {

    override fun onCreateViewHolder(parent: ViewGroup): FileManagementViewHolder {
        return FileManagementViewHolder(parent)
    }
}
