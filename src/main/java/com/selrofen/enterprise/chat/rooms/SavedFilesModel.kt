/*
 * Wraps a saved message file so that models compare and hash by that file alone, even across
 * different subclasses.
 */
package com.selrofen.enterprise.chat.rooms

import com.selrofen.proto.MessageProto

abstract class SavedFilesModel(val file: MessageProto.MessageBody.File) {

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is SavedFilesModel) {
            return false
        }

        return this.file == other.file
    }

    override fun hashCode(): Int {
        return file.hashCode()
    }
}
