package com.selrofen.enterprise.chat.rooms

import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.proto.MessageProto

/**
 * A saved file shown as a file row, with the attachment data its row and actions use.
 */
class SavedFileModel(file: MessageProto.MessageBody.File, val metaData: AttachmentMetaData) : SavedFilesModel(file)
