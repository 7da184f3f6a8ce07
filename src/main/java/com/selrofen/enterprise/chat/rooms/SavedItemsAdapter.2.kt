package com.selrofen.enterprise.chat.rooms

import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.proto.MessageProto

fun List<MessageProto.MessageBody.File>.toSavedFilesModels(): List<SavedFilesModel> {
    return map {
        val metadata = it.fileMetadata
        // Only images within the auto-download size limit become photo models. Larger images and
        // other types are shown as plain files.
        if (metadata.mimetype.startsWith("image") && metadata.size <= SelrofenConfig.maxAutoDownloadSize) {
            SavedPhotoModel(it, AttachmentMetaData(it.fileMetadata, it.imageMetadata))
        } else {
            SavedFileModel(it, AttachmentMetaData(it.fileMetadata))
        }
    }
}
