/*
 * Extensions on FileManager that fetch and optionally decrypt files on the io scheduler. Each
 * reads the file's FileState first and leaves a file alone if it is downloading, encrypting or
 * decrypting, then calls downloadFile and decryptFile in turn. downloadAttachment downloads
 * whenever the file is not busy and keeps no handle. downloadAndDecryptFile downloads only missing
 * or failed files, decrypts into the decrypted-file directory and returns the Disposable so the
 * caller can cancel it. downloadLinkImageMeta adapts a link preview image to that call.
 */
package com.selrofen.enterprise.util

import android.content.Context

import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.files.FileDecryptionRequest
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import com.selrofen.proto.LinkProto
import com.selrofen.util.getDecryptedFileDirectory

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

fun FileManager.downloadAttachment(
        context: Context,
        attachmentMetaData: AttachmentMetaData,
        decryptAfterDownloading: Boolean
) {
    Observable.just(attachmentMetaData)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                val fileState = getFileState(it.guid)
                // A busy state means another operation is working on the file, so the map yields
                // false without touching it.
                if (fileState == FileState.Downloading ||
                    fileState == FileState.Encrypting ||
                    fileState == FileState.Decrypting) {
                        return@map false
                }

                var downloadSuccess = downloadFile(it.guid, it.fileHash, it.domain)
                // Decryption runs only after a successful download, and its success flag replaces
                // the download result.
                if (downloadSuccess && decryptAfterDownloading)  {
                    val decryptedFile = context.getDecryptedFile(it)
                    // The decrypted copy goes into the parent directory and under the file name of
                    // the path that context.getDecryptedFile gives for this attachment.
                    val decryptionRequest = FileDecryptionRequest(
                            it.guid,
                            it.key,
                            decryptedFile.parentFile!!.absolutePath ,
                            decryptedFile.name,
                            true)
                 downloadSuccess = decryptFile(decryptionRequest).success
                }
                return@map downloadSuccess
            }
                    .subscribe()
}

fun FileManager.downloadLinkImageMeta(context: Context, linkImageMeta: LinkProto.LinkImageMeta): Disposable {
    // hasDomain tells an absent domain from a set one, so an unset field passes null rather than
    // the proto default value.
    val domain = if (linkImageMeta.hasDomain()) linkImageMeta.domain else null
    return downloadAndDecryptFile(
            context,
            linkImageMeta.guid,
            linkImageMeta.key.toByteArray(),
            linkImageMeta.fileHash,
            domain
    )
}

fun FileManager.downloadAndDecryptFile(
        context: Context,
        guid: String,
        key: ByteArray,
        fileHash: String,
        domain: String?
): Disposable {
    return Single.just(guid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        val fileState = getFileState(guid)
                        // Any other state is treated as already downloaded; for example,
                        // Downloading skips downloadFile, sets downloadSuccess to true, and the
                        // busy check below then returns false.
                        val downloadSuccess = if (fileState == FileState.NeedsDownload || fileState == FileState.FailedDownload) {
                            downloadFile(guid, fileHash, domain)
                        } else {
                            true
                        }
                        if (downloadSuccess) {
                            // This checks the state read before any download, so only a file that
                            // was busy at the start is skipped.
                            if (fileState == FileState.Downloading ||
                                fileState == FileState.Encrypting ||
                                fileState == FileState.Decrypting) {
                                    return@map false
                            }

                            val decryptionRequest = FileDecryptionRequest(
                                guid,
                                key,
                                context.getDecryptedFileDirectory().absolutePath,
                                guid,
                                true
                            )
                            val result = decryptFile(decryptionRequest)
                            // Success needs both the flag and a non-null decrypted file.
                            return@map result.success && result.decryptedFile != null
                        } else {
                            false
                        }
                    }
                    .subscribe()
}
