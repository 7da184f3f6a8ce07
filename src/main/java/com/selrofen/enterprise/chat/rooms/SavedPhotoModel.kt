package com.selrofen.enterprise.chat.rooms

import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.proto.MessageProto

/**
 * A saved image small enough to be shown as a photo row, with the attachment data (including the
 * image's dimensions) its row and actions use.
 */
class SavedPhotoModel(file: MessageProto.MessageBody.File, val metaData: AttachmentMetaData) : SavedFilesModel(file)
