/*
 * Routes file management list items to one of three delegate adapters by item type: FileInfo rows,
 * image file messages and other file messages. The photo and file delegates share the context,
 * repository, file manager and click listener given here.
 */
package com.selrofen.enterprise.settings

import android.content.Context
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMsgClass
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.fileMeta
import com.selrofen.files.FileManager

class FileManagementAdapter(
    context: Context,
    convoRepository: ConvoRepository,
    fileManager: FileManager,
    clickListener: FileClickListener
) :
    DelegateRecyclerAdapter() {

    companion object {
        const val VIEW_TYPE_PHOTO = 1
        const val VIEW_TYPE_FILE = 2
        const val VIEW_TYPE_FILE_INFO = 3
    }

    init {
        addAdapter(VIEW_TYPE_PHOTO, PhotoAdapter(context, this, convoRepository, fileManager, clickListener))
        addAdapter(VIEW_TYPE_FILE, FileAdapter(context, this, convoRepository, fileManager, clickListener))
        addAdapter(VIEW_TYPE_FILE_INFO, FileInfoAdapter(this))
    }

    /**
     * A message whose class is not the file class throws, and so does any other item type. For
     * example, mimetype "image/jpeg" maps to VIEW_TYPE_PHOTO and "application/pdf" maps to
     * VIEW_TYPE_FILE. The prefix check is case-sensitive.
     */
    override fun getViewType(item: Any): Int = when {
        item is FileInfo -> VIEW_TYPE_FILE_INFO
        item is SelrofenMessageInterface -> when {
            item.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_FILE -> throw IllegalArgumentException("Invalid message class: ${item.msgClass.name}")
            item.fileMeta.mimetype.startsWith("image") -> VIEW_TYPE_PHOTO
            else -> VIEW_TYPE_FILE
        }
        else -> throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
    }
}
