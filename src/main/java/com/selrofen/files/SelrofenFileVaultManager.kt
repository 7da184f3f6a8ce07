/*
 * Keeps each conversation's shared vault of pinned files and links. The vault is a FileVault
 * protobuf stored encrypted on the server, and a FileVaultInfo row (guid, key, file hash, domain)
 * for each conversation sits in a local SQLCipher table. Reads go through getFileVault, which
 * finds the info in the database or in the conversation's last state control message. It then
 * loads the vault from a decrypted cache file, a local encrypted copy or a download. Each edit
 * method first blocks on getFileVault, builds a changed vault, encrypts and uploads it through
 * encryptAndUploadFile, and returns the new info and vault as a FileVaultPair.
 */
package com.selrofen.files

import android.content.ContentValues
import android.content.Context
import android.provider.BaseColumns
import com.google.protobuf.ByteString
import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.networking.model.FileProxyUploadResponse
import com.selrofen.proto.FileVaultProto.FileVault
import com.selrofen.proto.LinkProto
import com.selrofen.proto.LinkProto.Link
import com.selrofen.proto.LinkProto.LinkImageData
import com.selrofen.proto.LinkProto.LinkImageDataItem
import com.selrofen.proto.LinkProto.LinkImageMeta
import com.selrofen.proto.MessageProto
import com.selrofen.proto.MessageProto.MessageBody.Control.FileVaultInfo
import com.selrofen.util.domain
import com.selrofen.util.getDecryptedFile
import com.selrofen.util.getDecryptedFileDirectory
import com.selrofen.util.getEncryptedFile
import io.reactivex.rxjava3.core.Single
import java.io.File
import java.io.FileOutputStream
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Implements FileVaultManager with blocking work inside Single.create, so each returned Single
 * does its disk, database and network work on whatever scheduler it is subscribed on. An exception
 * thrown inside a create block reaches subscribers as onError, which is how the throw statements
 * below fail a call.
 */
class SelrofenFileVaultManager(
    private val context: Context,
    private val databaseAdapter: SelrofenDBAdapter,
    private val fileManager: FileManager
) : FileVaultManager {

    override fun updateFileVaultInfo(
        vGroupID: String,
        fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo
    ): Single<Boolean> {
        return Single.create { emitter ->
            Timber.d("Updating file vault info for convo $vGroupID")
            // Read before saving, so the old guid is still known when deciding whether cached
            // files must go.
            val existingFileVaultInfo = getFileVaultInfoFromDatabase(vGroupID)

            // We'll need to remove any files from the old file vault since we're going to be replacing it.
            // There is no easy way to just replace certain items in a file vault, so we just overwrite the entire
            // vault with the new FileVault meaning removed files would remove the cached file.
            if (existingFileVaultInfo?.guid != fileVaultInfo.guid) {
                // Example: stored guid A and incoming guid B, so A's decrypted and encrypted
                // copies and the files it lists are deleted. With no stored row,
                // existingFileVaultInfo is null, the guids differ and the call does nothing. The
                // same guid keeps the cache.
                deleteFileVaultFiles(existingFileVaultInfo)
            }

            // Replace-insert, so the row for vGroupID is overwritten rather than duplicated.
            val saveSuccessful = saveFileVaultInfoToDatabase(vGroupID, fileVaultInfo)
            Timber.d("Finished saving file vault info: $saveSuccessful")
            // Always completes with success; a failed save is reported as false, not as an error.
            emitter.onSuccess(saveSuccessful)
        }
    }

    override fun getFileVault(vGroupID: String): Single<FileVaultPair> {
        return Single.create { emitter ->
            Timber.d("Fetching file vault for convo $vGroupID")
            // Elvis: when there is no database row, the run block's result becomes fileVaultInfo,
            // which is either the info recovered from the message or null.
            val fileVaultInfo: FileVaultInfo? = getFileVaultInfoFromDatabase(vGroupID) ?: run {
                // No file vault exists (database has no record of a current FileVaultInfo).

                // We grab the lastStateControlMessage object and try to fetch
                // the FileVaultInfo from there. Once it has been fetched, we store it into our local database for quick access.
                val fileVaultInfoFromLastStateControl = SelrofenConvo.getLastStateControlMessageInfo(vGroupID)?.let { info ->
                    SelrofenCore.coreContext.messageRepository.getMessage(info.messageID).blockingGet()?.value?.let {
                        // The info is kept only when the control carries an update that itself has
                        // FileVaultInfo; any missing step gives null.
                        MessageProto.MessageBody.parseFrom(it.messagePayload).control.takeIf {
                            it.hasUpdate()
                        }?.update?.takeIf {
                            it.hasFileVaultInfo()
                        }?.fileVaultInfo

                    }.also { fileVaultInfo: FileVaultInfo? ->


                        if (fileVaultInfo != null && fileVaultInfo.hasGuid() && fileVaultInfo.hasKey() && fileVaultInfo.hasFileHash()) {
                            // Only store info that carries at least a guid, key and file hash
                            try {
                                // Stores the recovered info through the public method while
                                // blocking, so the next call reads it from the database instead of
                                // the message.
                                updateFileVaultInfo(vGroupID, fileVaultInfo).blockingGet()
                            } catch (e: Exception) {
                                emitter.onError(Exception("Unable to get FileVault for $vGroupID because database update failed"))
                            }
                        }
                    }
                }
                fileVaultInfoFromLastStateControl
            }

            // Null here means neither the database nor the last state control message had usable
            // info.
            if (fileVaultInfo != null) {
                val decryptedFile = context.getDecryptedFile(fileVaultInfo.guid)
                val encryptedFile = context.getEncryptedFile(fileVaultInfo.guid)

                // Cheapest source first: an already decrypted cache file, then a local encrypted
                // copy that only needs decrypting, and only then a download, which also decrypts
                // and parses.
                val tmpFileVault = when {
                    decryptedFile.exists() -> {
                        parseDecryptedFileVaultFile(decryptedFile)
                    }
                    encryptedFile.exists() -> {
                        val decryptedFileFromLocalEncryptedFile = decryptEncryptedFileVaultFile(fileVaultInfo)

                        decryptedFileFromLocalEncryptedFile?.let {
                            parseDecryptedFileVaultFile(decryptedFileFromLocalEncryptedFile)
                        }

                    }
                    else -> {
                        downloadFileVaultFromServer(fileVaultInfo)
                    }
                }

                // Any source that failed to read, decrypt or parse leaves null, which is reported
                // as an error instead of an empty pair.
                if (tmpFileVault == null) {
                    emitter.onError(Exception("Unable to process FileVault data"))
                    return@create
                }
                emitter.onSuccess(FileVaultPair(fileVaultInfo, tmpFileVault))
            } else {
                Timber.d("No FileVaultInfo available")
                // No vault yet is a success with both halves null; the add methods treat a null
                // vault as the start of a new one.
                emitter.onSuccess(FileVaultPair(null, null))
            }
        }
    }

    override fun addFilesToFileVault(
        vGroupID: String,
        files: List<MessageProto.MessageBody.File>
    ): Single<FileVaultPair> {
        return Single.create { emitter ->
            val currentFileVault: FileVault? = try {
                // A failure in getFileVault stops the add with a retrieval error rather than
                // starting a fresh vault over one that could not be read.
                getFileVault(vGroupID).blockingGet().fileVault
            } catch (e: Exception) {
                emitter.onError(IllegalArgumentException(context.getString(R.string.error_retrieving_existing_file_vault)))
                return@create
            }

            // Stamp each file with the current user's username hash and a timestamp
            val stampedFiles = mutableListOf<MessageProto.MessageBody.File>()
            // The index rises by one from zero, so add(index, …) appends and keeps the incoming
            // order.
            files.forEachIndexed { index, file ->
                val md = file.fileMetadata.toBuilder()
                    .setPinnedByUser(SelrofenSession.getActiveSession()?.usernameHash)
                    .setPinnedTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                    .build()

                stampedFiles.add(index, file.toBuilder().setFileMetadata(md).build())
            }

            // If file vault is null, convert to new FileVault
            // If file vault exists, add the new file and update timestamp
            val newFileVault = (currentFileVault ?: null)?.let {
                // With an existing vault, files are appended to a copy of it. The guid check runs
                // against the builder, which already holds files added earlier in this loop, so
                // two incoming files with one guid are rejected as well as one saved before.
                val existingFileVaultBuilder = it.toBuilder()

                for (file in stampedFiles) {
                    // Return an error if file with same GUID already exists in file vault
                    if (existingFileVaultBuilder.filesList.any { f ->
                            f.fileMetadata.guid == file.fileMetadata.guid
                        }) {
                        // One duplicate fails the whole call and nothing is uploaded.
                        emitter.onError(IllegalArgumentException(context.getString(R.string.error_already_saved_file)))
                        return@create
                    } else {
                        existingFileVaultBuilder.addFiles(file)
                    }
                }
                // The timestamp is refreshed only after every file was accepted.
                existingFileVaultBuilder.setTimestamp(SelrofenCore.coreContext.appClock.currentTime).build()
            } ?: run {
                // With no vault yet, the new one holds just the stamped files.
                FileVault.newBuilder().setTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                    .addAllFiles(stampedFiles).build()
            }
            // The new info is returned to the caller but is not written to the database by this
            // method.
            val newFileVaultInfo = encryptAndUploadFile(newFileVault)
                ?: throw Exception("Unable to process file vault change")

            emitter.onSuccess(FileVaultPair(newFileVaultInfo, newFileVault))
        }
    }

    /**
     * Reads LinkImageData from the decrypted-file location for the guid; a missing file or a parse
     * failure gives null, and the stream is closed either way.
     */
    private fun loadLinkImageDataFromFile(linkImageDataFileGuid: String): LinkImageData? {
        val linkImageFile = context.getDecryptedFile(linkImageDataFileGuid)
        if (linkImageFile.exists().not()) {
            return null
        }
        return linkImageFile.inputStream().use {
            try {
                LinkProto.LinkImageData.parseFrom(it)
            } catch (e: Exception) {
                Timber.e(e)
                Timber.e("Failed to parse the linkImageData from $linkImageDataFileGuid")
                null
            }
        }
    }

    /**
     * Brings the link image data file to a decrypted state and parses it. The state is read once:
     * after a download it still is not Decrypted, so decryption follows. Returns null when the
     * download or decryption fails or when another operation on the file is in progress.
     */
    private fun getLinkImageData(linkImageMeta: LinkImageMeta): LinkImageData? {
        val linkImageDataState = fileManager.getFileState(linkImageMeta.guid)

        if (linkImageDataState == FileState.NeedsDownload || linkImageDataState == FileState.FailedDownload) {
            val didSuccessfullyDownloadFile = fileManager.downloadFile(
                linkImageMeta.guid,
                linkImageMeta.fileHash,
                linkImageMeta.domain
            )
            if (!didSuccessfullyDownloadFile) {
                return null
            }
        }

        // Skip the decryption step if the data is currently being downloaded, encrypted or decrypted.
        if (linkImageDataState == FileState.Downloading ||
            linkImageDataState == FileState.Encrypting ||
            linkImageDataState == FileState.Decrypting
        ) {
            // Returning instead of waiting means the caller goes on without images for this call.
            return null
        }

        // Skipped when a decrypted copy is already there; for NeedsDownload or FailedDownload it
        // runs right after the download.
        if (linkImageDataState != FileState.Decrypted) {
            val isDecryptedFileSuccess = fileManager.decryptFile(
                FileDecryptionRequest(
                    linkImageMeta.guid,
                    linkImageMeta.key.toByteArray(),
                    context.getDecryptedFileDirectory().absolutePath,
                    linkImageMeta.guid,
                    true
                )
            ).success

            if (!isDecryptedFileSuccess) {
                return null
            }
        }
        return loadLinkImageDataFromFile(linkImageMeta.guid)
    }

    /**
     * Builds a one-item entry holding only the favicon and preview image that belong to this link,
     * then writes, encrypts and uploads it as its own file. Returns the meta needed to fetch it
     * later, or null when any step fails.
     */
    private fun uploadLinkImageDataItem(
        link: Link,
        linkImageData: LinkImageData,
        isFileApiVersion2: Boolean
    ): LinkImageMeta? {

        val linkImageDataItemBuilder = LinkImageDataItem.newBuilder()
        if (link.hasFavIconUrl()) {
            // Copied only when the shared data has an item with the same favicon URL and actual
            // image bytes; otherwise the item has no favicon.
            linkImageData.dataItemList.firstOrNull {
                it.hasFavIconUrl() && it.favIconUrl == link.favIconUrl && it.hasFaviconImage()
            }?.also {
                linkImageDataItemBuilder.favIconUrl = it.favIconUrl
                linkImageDataItemBuilder.faviconImage = it.faviconImage
            }
        }
        if (link.hasImageUrl()) {
            // The same match for the preview image, by its URL.
            linkImageData.dataItemList.firstOrNull {
                it.hasImageUrl() && it.imageUrl == link.imageUrl && it.hasOgImage()
            }?.also {
                linkImageDataItemBuilder.imageUrl = it.imageUrl
                linkImageDataItemBuilder.ogImage = it.ogImage
            }
        }

        val temporaryLinkImageDataItem = linkImageDataItemBuilder.build()
        // The plaintext temp file is deleted both on a write failure and after encryption, so only
        // the encrypted copy remains.
        val temporaryLinkImageDataItemFile = fileManager.createTemporaryFile()
        try {
            FileOutputStream(temporaryLinkImageDataItemFile).use {
                it.write(temporaryLinkImageDataItem.toByteArray())
            }
        } catch (e: Exception) {
            Timber.e("Unable to save linkImageDataItem to temp file")
            temporaryLinkImageDataItemFile.delete()
            return null
        }
        val encryptionResult = fileManager.encryptFile(
            FileEncryptionRequest(temporaryLinkImageDataItemFile.absolutePath)
        )
        temporaryLinkImageDataItemFile.delete()
        if (!encryptionResult.success) {
            Timber.e("Unable to encrypt linkImageDataItem file")
            return null
        }
        // Below API version 2 the guid comes from encryption and the domain from the self user;
        // version 2 takes the guid from the proxy response and its domain only if one is given.
        if (isFileApiVersion2.not()) {
            // Upload using FILE API V1
            val isSuccessful = fileManager.uploadFile(encryptionResult.guid)
            if (!isSuccessful) {
                Timber.e("Unable to upload encrypted linkImageDataItem file")
                return null
            } else {
                Timber.d("successfully managed to upload encrypted linkImageDataItem file")
                return LinkImageMeta.newBuilder()
                    .setGuid(encryptionResult.guid)
                    .setKey(ByteString.copyFrom(encryptionResult.decryptionKey))
                    .setFileHash(encryptionResult.fileHash)
                    .setDomain(SelrofenUser.getSelfUser().domain())
                    .build()
            }
        } else {
            // Upload using FILE API V2
            val proxyResponse: FileProxyUploadResponse? =
                fileManager.uploadFileWithProxy(encryptionResult.guid)
            // An empty guid from the proxy counts as a failure.
            if (proxyResponse != null && proxyResponse.guid.isNotEmpty()) {
                Timber.d("successfully managed to upload encrypted linkImageDataItem file via proxy")
                return LinkImageMeta.newBuilder()
                    .setGuid(proxyResponse.guid)
                    .setKey(ByteString.copyFrom(encryptionResult.decryptionKey))
                    .setFileHash(encryptionResult.fileHash)
                    .also {
                        if (proxyResponse.domain != null) {
                            it.setDomain(proxyResponse.domain)
                        }
                    }
                    .build()
            } else {
                Timber.e("Unable to upload encrypted linkImageDataItem file via proxy")
                return null
            }
        }
    }


    override fun addLinksToFileVault(
        vGroupID: String,
        links: List<Link>,
        linkImageMeta: LinkImageMeta?
    ): Single<FileVaultPair> {
        return Single.create { emitter ->
            val savedFileVault: FileVault? = try {
                getFileVault(vGroupID).blockingGet().fileVault
            } catch (e: Exception) {
                emitter.onError(IllegalArgumentException(context.getString(R.string.error_retrieving_existing_file_vault)))
                return@create
            }

            // Null when there is no vault, which makes the duplicate check false and lets every
            // link through the filter below.
            val existingLinks = savedFileVault?.linksList
            // all() is true only when every incoming URL is already saved. In a mix of new and
            // saved links only the new ones are added below. An empty links list also counts as a
            // duplicate whenever a vault exists, because all() on an empty list is true.
            val isDuplicateLink = existingLinks?.run {
                // Example: with saved URLs a and b, incoming a and c gives false, so the call goes
                // on and only c is added; incoming a alone gives true and fails.
                links.all { incomingLink ->
                    this.any { previouslySavedLink ->
                        previouslySavedLink.url == incomingLink.url
                    }
                }
            } ?: false
            // Return an error that the link is already saved
            if (isDuplicateLink) {
                emitter.onError(IllegalArgumentException(context.getString(R.string.error_already_saved_link)))
                return@create
            }


            // Loaded once and shared by every link; any failure, including an exception, just
            // means links are saved without image meta.
            val currentLinksFile = try {
                linkImageMeta?.run {
                    getLinkImageData(this)
                }
            } catch (e: Exception) {
                null
            }
            val stampedLinks = mutableListOf<Link>()
            // Throws when there is no active session, which Single.create turns into onError
            // before anything is uploaded.
            val ourSession = SelrofenSession.getActiveSession()!!
            val isFileApiVersion2 = ourSession.fileApiVersion >= 2
            // Drops links whose URL is already saved; incoming links are checked only against
            // saved ones, not against each other.
            links.filter { incomingLink ->
                existingLinks?.none { it.url == incomingLink.url } ?: true
            }.forEachIndexed { index, link ->
                val stampedLink = link.toBuilder()
                    .setPinnedByUser(SelrofenSession.getActiveSession()?.usernameHash)
                    .setPinnedTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                // Each link with a favicon or image URL gets its own uploaded image item; if that
                // upload fails the link is still saved, just without linkImageMeta.
                if (currentLinksFile != null && (link.hasFavIconUrl() || link.hasImageUrl())) {
                    val linkImageMetaOfItem = uploadLinkImageDataItem(link, currentLinksFile, isFileApiVersion2)
                    linkImageMetaOfItem?.let {
                        stampedLink.linkImageMeta = linkImageMetaOfItem
                    }
                }
                // The index counts the filtered list from zero, so this appends in order.
                stampedLinks.add(index, stampedLink.build())
            }
            // Existing links stay first and new ones are appended; files are untouched.
            val newFileVault = (savedFileVault ?: null)?.let {
                it.toBuilder()
                    .setTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                    .addAllLinks(stampedLinks)
                    .build()
            } ?: run {
                FileVault.newBuilder()
                    .setTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                    .addAllLinks(stampedLinks)
                    .build()
            }

            // The same encrypt-and-upload step as for files; a null result is thrown and reaches
            // subscribers as an error.
            val newFileVaultInfo = encryptAndUploadFile(newFileVault)
                ?: throw Exception("Unable to process file vault change")

            emitter.onSuccess(FileVaultPair(newFileVaultInfo, newFileVault))
        }
    }

    override fun updateExistingFileInFileVault(
        vGroupID: String,
        guid: String,
        newFileName: String
    ): Single<FileVaultPair> {
        return Single.create { emitter ->
            val currentFileVault: FileVault? = try {
                // A failure in getFileVault and a vault that does not exist both end as the same
                // retrieval error.
                getFileVault(vGroupID).blockingGet().fileVault
            } catch (e: Exception) {
                null
            }

            // Return an error that the user should attempt to try again
            if (currentFileVault == null) {
                emitter.onError(IllegalArgumentException(context.getString(R.string.error_retrieving_existing_file_vault)))
                return@create
            }

            val existingFileVaultBuilder = currentFileVault.toBuilder()

            // Files are matched by metadata guid; -1 means there is no such file and gives a
            // rename error.
            val fileIndex =
                existingFileVaultBuilder.filesList.indexOfFirst { it.fileMetadata.guid == guid }

            if (fileIndex != -1) {
                val existingFile = existingFileVaultBuilder.getFiles(fileIndex)
                // Only the name, modifier and modified time change; pinning fields and the rest of
                // the metadata are kept.
                val md = existingFile.fileMetadata.toBuilder()
                    .setName(newFileName)
                    .setModifiedByUser(SelrofenSession.getActiveSession()?.usernameHash)
                    .setModifiedTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                    .build()

                val newFile = existingFile.toBuilder().setFileMetadata(md).build()

                // Remove, then insert at the same index, so the renamed file keeps its place in
                // the list.
                existingFileVaultBuilder.removeFiles(fileIndex)
                existingFileVaultBuilder.addFiles(fileIndex, newFile)
                existingFileVaultBuilder.setTimestamp(SelrofenCore.coreContext.appClock.currentTime)
                val newFileVault = existingFileVaultBuilder.build()

                val newFileVaultInfo = encryptAndUploadFile(newFileVault)
                    ?: throw Exception("Unable to process file vault change")

                emitter.onSuccess(FileVaultPair(newFileVaultInfo, newFileVault))

            } else {
                emitter.onError(IllegalArgumentException(context.getString(R.string.error_rename_saved_file)))
            }


        }
    }


    /**
     * Rebuilds the vault keeping every file and link not named for removal: files match by
     * metadata guid and links by URL. Ids that are not in the vault are ignored.
     */
    override fun removeFilesAndLinksFromFileVault(
        vGroupID: String,
        files: List<MessageProto.MessageBody.File>,
        links: List<Link>
    ): Single<FileVaultPair> {

        // This does not remove the actual file, simply the reference to the file
        return Single.create { emitter ->
            val currentFileVault: FileVault? = try {
                getFileVault(vGroupID).blockingGet().fileVault
            } catch (e: Exception) {
                null
            }

            // Return an error that the user should attempt to try again
            if (currentFileVault == null) {
                emitter.onError(IllegalArgumentException(context.getString(R.string.error_retrieving_existing_file_vault)))
                return@create
            }

            // newBuilderForType starts empty, so the new vault holds only the kept files, the kept
            // links and a fresh timestamp, each in its old order.
            val updatedFileVault = currentFileVault.newBuilderForType().also { builder ->

                currentFileVault.filesList.forEach { fileToAdd ->
                    if (!files.any { fileVaultPair ->
                            fileVaultPair.fileMetadata.guid == fileToAdd.fileMetadata.guid
                        }) {
                        builder.addFiles(fileToAdd)
                    }
                }

                currentFileVault.linksList.forEach { linkToAdd ->
                    if (!links.any { linkVaultPair ->
                            linkVaultPair.url == linkToAdd.url
                        }) {
                        builder.addLinks(linkToAdd)
                    }
                }

                builder.setTimestamp(SelrofenCore.coreContext.appClock.currentTime)

            }
                .build()


            // Removing nothing still produces a new upload and a new info.
            val newFileVaultInfo = encryptAndUploadFile(updatedFileVault)
                ?: throw Exception("Unable to process file vault change")

            emitter.onSuccess(FileVaultPair(newFileVaultInfo, updatedFileVault))
        }
    }

    /**
     * Removes cached files first, while the stored info still says which vault to read, then the
     * row. Returns true only when a row was deleted; with no row the cache step does nothing and
     * the result is false.
     */
    override fun deleteFileVault(vGroupID: String): Boolean {
        Timber.d("Deleting file vault for vGroupID: %s", vGroupID)
        val existingFileVaultInfo = getFileVaultInfoFromDatabase(vGroupID)
        deleteFileVaultFiles(existingFileVaultInfo)
        return databaseAdapter.writableDatabase.delete(
            Schema.TABLE_NAME,
            Schema.KEY_vGroupID + " = ?",
            arrayOf(vGroupID)
        ) > 0
    }

    /**
     * Deletes all files associated with a FileVaultInfo object.
     */
    private fun deleteFileVaultFiles(fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo?) {
        // Null means there is nothing to delete.
        if (fileVaultInfo != null) {

            val decryptedFile = context.getDecryptedFile(fileVaultInfo.guid)
            val encryptedFile = context.getEncryptedFile(fileVaultInfo.guid)

            // The vault is read only from local copies, never downloaded, since it is needed just
            // to find the file guids it lists.
            val fileVault = when {
                decryptedFile.exists() -> {
                    parseDecryptedFileVaultFile(decryptedFile)
                }
                encryptedFile.exists() -> {
                    val decryptedFileFromLocalEncryptedFileVault = decryptEncryptedFileVaultFile(fileVaultInfo)

                    decryptedFileFromLocalEncryptedFileVault?.let {
                        parseDecryptedFileVaultFile(decryptedFileFromLocalEncryptedFileVault)
                    }
                }
                else -> null
            }

            // Each listed file is deleted through the file manager; links and their image items
            // are not touched.
            fileVault?.run {
                filesList?.forEach { file ->
                    fileManager.deleteFiles(file.fileMetadata.guid, true)
                }
            }
            // Both vault copies are removed even when parsing failed.
            decryptedFile.delete()
            encryptedFile.delete()

        }
    }

    /**
     * One row per vGroupID: the column is UNIQUE and CONFLICT_REPLACE swaps the old row out.
     */
    private fun saveFileVaultInfoToDatabase(
        vGroupID: String,
        fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo
    ): Boolean {
        val writableDatabase = databaseAdapter.writableDatabase
        val cv = ContentValues()
        cv.put(Schema.KEY_vGroupID, vGroupID)
        cv.put(Schema.KEY_guid, fileVaultInfo.guid)
        cv.put(
            Schema.KEY_key,
            fileVaultInfo.key.toByteArray()
        )
        cv.put(Schema.KEY_fileHash, fileVaultInfo.fileHash)
        cv.put(Schema.KEY_domain, fileVaultInfo.domain)

        // insertWithOnConflict returns the new row id, or -1 on error, so > 0 turns it into a
        // success flag.
        return writableDatabase.insertWithOnConflict(
            Schema.TABLE_NAME,
            null,
            cv,
            SQLiteDatabase.CONFLICT_REPLACE
        ) > 0
    }

    /**
     * Reads the conversation's row back into a FileVaultInfo, or null when there is none.
     */
    private fun getFileVaultInfoFromDatabase(vGroupID: String): MessageProto.MessageBody.Control.FileVaultInfo? {
        val writableDatabase = databaseAdapter.writableDatabase
        writableDatabase.query(
            Schema.TABLE_NAME,
            null,
            Schema.KEY_vGroupID + " = ?",
            arrayOf(vGroupID),
            null,
            null,
            null
        ).use {
            return if (it.moveToFirst()) {
                val fileVaultInfoBuilder = MessageProto.MessageBody.Control.FileVaultInfo.newBuilder()
                fileVaultInfoBuilder.apply {
                    guid = it.getString(it.getColumnIndex(Schema.KEY_guid))
                    key = ByteString.copyFrom(it.getBlob(it.getColumnIndex(Schema.KEY_key)))
                    fileHash = it.getString(it.getColumnIndex(Schema.KEY_fileHash))

                    // The domain column may be null; the setter is only called with a value,
                    // leaving domain unset otherwise.
                    if (it.getString(it.getColumnIndex(Schema.KEY_domain)) != null)
                        domain = it.getString(it.getColumnIndex(Schema.KEY_domain))
                }.build()
            } else {
                null
            }
        }
    }

    /**
     * Fetches the encrypted vault using its guid, hash and domain, then decrypts and parses it
     * like a local encrypted copy; each failed step logs and yields null.
     */
    private fun downloadFileVaultFromServer(
        fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo
    ): FileVault? {
        val downloadSuccess = fileManager.downloadFile(
            fileVaultInfo.guid,
            fileVaultInfo.fileHash,
            fileVaultInfo.domain
        )
        if (!downloadSuccess) {
            Timber.d("Unable to download FileVault ${fileVaultInfo.guid} from server")
            return null
        }
        val decryptedFileFromServerEncryptedFileVault = decryptEncryptedFileVaultFile(fileVaultInfo)

        return if (decryptedFileFromServerEncryptedFileVault == null) {
            Timber.d("Unable to decrypt encrypted FileVault")
            null
        } else {
            parseDecryptedFileVaultFile(decryptedFileFromServerEncryptedFileVault)
        }
    }

    /**
     * Serializes the vault to a temp file and encrypts it, returning info that points at the
     * encrypted result. The plaintext temp file is deleted after the encryption call, whether or
     * not it succeeded.
     */
    private fun encryptFileVault(
        fileVault: FileVault,
    ): MessageProto.MessageBody.Control.FileVaultInfo? {
        val tempFile = fileManager.createTemporaryFile()
        try {
            fileVault.toByteArray().inputStream().use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
        } catch (e: Exception) {
            Timber.d("Unable to write FileVault to temp file")
            return null
        }

        val fileEncryptionResult = fileManager.encryptFile(
            FileEncryptionRequest(tempFile.absolutePath, null)
        )

        tempFile.delete()
        if (!fileEncryptionResult.success) {
            Timber.d("Unable to encrypt FileVault")
            return null
        }
        // The domain is the self user's; encryptAndUploadFile may replace the guid and domain
        // after upload.
        return MessageProto.MessageBody.Control.FileVaultInfo.newBuilder()
            .setGuid(fileEncryptionResult.guid)
            .setKey(ByteString.copyFrom(fileEncryptionResult.decryptionKey))
            .setFileHash(fileEncryptionResult.fileHash)
            .setDomain(SelrofenUser.getSelfUser().domain())
            .build()
    }


    /**
     * Encrypts, then uploads with the file API version of the active session. Version 2 returns
     * the info with the proxy's guid, and its domain if present; version 1 returns the encryption
     * info as is. Null on any failure.
     */
    private fun encryptAndUploadFile(fileVault: FileVault): MessageProto.MessageBody.Control.FileVaultInfo? {
        val fileVaultInfo = encryptFileVault(fileVault) ?: run {
            Timber.e("Unable to encrypt FileVault")
            return null
        }
        // Throws when there is no active session.
        val ourSession = SelrofenSession.getActiveSession()!!
        return if (ourSession.fileApiVersion >= 2) {
            // Upload using FILE API V2
            val proxyResponse = fileManager.uploadFileWithProxy(fileVaultInfo.guid)
            if (proxyResponse == null || proxyResponse.guid.isEmpty()) {
                Timber.e("Unable to upload FileVault")
                return null
            }
            fileVaultInfo.toBuilder().apply {
                guid = proxyResponse.guid
                if (proxyResponse.domain != null) {
                    domain = proxyResponse.domain
                }
            }.build()

        } else if (fileManager.uploadFile(fileVaultInfo.guid)) {
            // Upload using FILE API V1
            fileVaultInfo
        } else {
            Timber.e("Unable to upload FileVault")
            null
        }
    }

    /**
     * Decrypts the encrypted vault file for the info's guid with its key into the decrypted-file
     * directory. A success flag that comes without a file is treated as a failure.
     */
    private fun decryptEncryptedFileVaultFile(
        fileVaultInfo: MessageProto.MessageBody.Control.FileVaultInfo

    ): File? {
        val decryptionResult = fileManager.decryptFile(
            FileDecryptionRequest(fileVaultInfo.guid,
                fileVaultInfo.key.toByteArray(),
                context.getDecryptedFileDirectory().absolutePath,
                fileVaultInfo.guid,
                true))

        val decryptedFileVaultOnLocalDevice = decryptionResult.decryptedFile
        return if (!decryptionResult.success || decryptedFileVaultOnLocalDevice == null) {
            Timber.d("Unable to decrypt FileVault ${fileVaultInfo.guid}")
            null
        } else {
            decryptedFileVaultOnLocalDevice
        }
    }

    /**
     * Parse errors are logged and give null, which callers treat as a vault that could not be
     * read.
     */
    private fun parseDecryptedFileVaultFile(decryptedFileVaultOnLocalDevice: File): FileVault? {

        return decryptedFileVaultOnLocalDevice.inputStream().use { inputStream ->

            try {
                FileVault.parseFrom(inputStream)
            } catch (e: Exception) {
                Timber.d(e)
                null
            }

        }

    }

    /**
     * Table holding one FileVaultInfo per conversation, keyed by the UNIQUE vGroupID column that
     * the replace-insert relies on.
     */
    class Schema : BaseColumns {
        companion object {
            const val TABLE_NAME = "Selrofen_File_Vault"
            const val KEY_vGroupID = "vGroupID"
            const val KEY_guid = "guid"
            const val KEY_key = "key"
            const val KEY_fileHash = "fileHash"
            const val KEY_domain = "domain"

            /**
             * Fills the placeholders from the constants in the order listed, so renaming a
             * constant above changes the table definition too.
             */
            val CREATE_TABLE = String.format(
                "CREATE TABLE %s (%s TEXT UNIQUE, %s TEXT, %s TEXT, %s BLOB," +
                        "%s TEXT);", TABLE_NAME, KEY_vGroupID, KEY_guid, KEY_key, KEY_fileHash, KEY_domain
            )
        }
    }


}
