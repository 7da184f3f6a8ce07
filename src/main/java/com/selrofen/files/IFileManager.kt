package com.selrofen.files

/**
 * Manages decrypted file copies and the locks held on them.
 */
interface IFileManager {
    /**
     * Cleans up file locks
     */
    fun removeDecryptedFileLocks()

    /**
     * Deletes decrypted files, optionally including locked ones
     */
    fun cleanupDecryptedFiles(includeLockedFiles: Boolean)
}
