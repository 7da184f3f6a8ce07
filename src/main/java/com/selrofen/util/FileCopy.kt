package com.selrofen.util

import java.io.File

/**
 * Copies [existingFile] to [newFile], replacing it, and then deletes the original when
 * [deleteOriginalFile] is set.
 *
 * @return whether the copy (and the deletion, when asked) succeeded.
 */
fun copy(existingFile: File, newFile: File, deleteOriginalFile: Boolean = false): Boolean {
    if (!existingFile.copy(newFile, overwrite = true)) {
        return false
    }
    return !deleteOriginalFile || existingFile.delete()
}
