package com.selrofen.enterprise.chat.rooms

import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto

/**
 * Actions the saved items rows hand to the screen that shows them.
 */
interface SavedItemInteractor {
    fun removeSavedFilesAndLinks(savedFiles: ArrayList<MessageProto.MessageBody.File>, savedLinks: ArrayList<LinkProto.Link>)
    fun navigateToUrl(url: String)
    fun showFileOptions(holder: SavedFileViewHolder, item: SavedFileModel)
    fun showPhotoOptions(holder: SavedPhotoViewHolder, item: SavedPhotoModel)
    fun showLinkOptions(holder: SavedLinkViewHolder, item: SavedLinkModel)
}
