package com.selrofen.enterprise.settings

import com.lanbetro.interfaces.SelrofenMessageInterface

/**
 * Row actions of the file management list. The adapters pass the message whose file the row shows.
 */
interface FileClickListener {
    fun onDeleteFilesClicked(message: SelrofenMessageInterface)

    fun onViewMessageClicked(message: SelrofenMessageInterface)
}
