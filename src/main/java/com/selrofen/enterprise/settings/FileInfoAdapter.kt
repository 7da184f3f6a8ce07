package com.selrofen.enterprise.settings

import android.view.ViewGroup
import com.selrofen.enterprise.adapters.DelegateAdapter

/**
 * Rows of the "all files" listing: one file on disk with its already formatted date and size.
 */
class FileInfoAdapter(adapter: FileManagementAdapter) : DelegateAdapter<FileInfoViewHolder, FileInfo>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): FileInfoViewHolder {
        return FileInfoViewHolder(parent)
    }

    override fun onBindViewHolder(holder: FileInfoViewHolder, item: FileInfo, payload: List<Any>) {
        holder.fileNameText.text = item.name
        holder.lastModifiedText.text = item.lastModified
        holder.fileSizeText.text = item.size
    }
}
