package com.selrofen.files

/**
 * Where an attachment file stands on this device: on the server only, moving (up or down), stored
 * encrypted, decrypted for viewing, or failed at one of those steps.
 */
sealed class FileState {
    /** Known from a message but not on the device yet. */
    object NeedsDownload : FileState()
    object Downloading : FileState()
    object FailedDownload : FileState()
    /** On the device, encrypted. */
    object Encrypted : FileState()
    object Encrypting : FileState()
    object FailedEncrypting : FileState()
    object Uploading : FileState()
    object FailedUpload : FileState()
    object Decrypting : FileState()
    object FailedDecrypting : FileState()
    /** A decrypted copy is on the device. */
    object Decrypted : FileState()

    override fun toString(): String = javaClass.simpleName
}
