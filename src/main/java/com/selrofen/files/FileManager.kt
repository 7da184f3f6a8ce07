package com.selrofen.files

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.lanbetro.selrofen.SelrofenS3AccessInfo
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenAmazonS3FileAPI
import com.selrofen.networking.SelrofenFileAPI
import com.selrofen.networking.SelrofenFileProxyAPI
import com.selrofen.networking.model.FileProxyUploadResponse
import com.selrofen.util.FileType
import com.selrofen.util.getDecryptedFileDirectory
import com.selrofen.util.getEncryptedFile
import com.selrofen.util.getEncryptedFileDirectory
import com.selrofen.util.getLockFileDirectory
import com.selrofen.util.getTemporaryFileDirectory
import com.selrofen.util.generateDecryptedFileName
import com.selrofen.util.getFileName
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import timber.log.Timber

/**
 * Keeps the attachment files on the device and moves them to and from the file servers.
 *
 * An attachment is known by its guid. Its encrypted copy is `enc/{guid}` (see
 * [getEncryptedFile]); decrypted copies are in the decrypted-file directory, named `{guid}` or
 * `{guid}.{ext}`. [getFileState] tells where a file stands: a step in progress or failed (kept in
 * memory while the app runs), else what is on disc. Every change of state is published on
 * [stateEvents], transfer progress (percent) on [progressEvents].
 *
 * Files go up and down through the S3 file API (file API version 1) or the server's file proxy
 * (version 2, the session's fileApiVersion), both set up by [initialize] at login.
 */
class FileManager(
    private val context: Context,
    private val networkClient: NetworkClient,
    private val fileEncryptor: FileEncryptor
) : IFileManager {

    private val states = ConcurrentHashMap<String, FileState>()
    private val stateSubject = PublishSubject.create<Pair<String, FileState>>().toSerialized()
    private val progressSubject = PublishSubject.create<Pair<String, Long>>().toSerialized()

    private var s3FileAPI: SelrofenFileAPI? = null
    private var proxyFileAPI: SelrofenFileAPI? = null

    /** The last file made by [createTemporarySharedFile], until [deleteTemporarySharedFile]. */
    private var temporarySharedFile: File? = null

    // ---- set-up ----

    /**
     * Sets up the file APIs for the logged-in session: the S3 one from the login's access info
     * (when there is one) and the file proxy of the server the app talks to.
     * @return whether at least one of them is usable.
     */
    @JvmOverloads
    fun initialize(s3AccessInfo: SelrofenS3AccessInfo?, usingLocalFileServer: Boolean? = false, region: String? = null): Boolean {
        var s3Initialized = false
        if (s3AccessInfo != null) {
            val api = SelrofenAmazonS3FileAPI.create()
            s3Initialized = try {
                api.initialize(networkClient.httpClient, s3AccessInfo.endpoint, s3AccessInfo.apiKey,
                    s3AccessInfo.secretKey, s3AccessInfo.bucket, region)
            } catch (e: Exception) {
                Timber.e(e, "Unable to initialize the S3 file API")
                false
            }
            s3FileAPI = if (s3Initialized) api else null
        }

        var proxyInitialized = false
        try {
            val config = networkClient.config
            val api = SelrofenFileProxyAPI.create()
            // Files on the app's own (local) file server are reached with the server's pinned
            // certificates; otherwise the download URL decides.
            proxyInitialized = api.initializeProxy(networkClient, networkClient.httpClient, config.server.baseURL,
                config.networkCipher, if (usingLocalFileServer == true) true else null)
            proxyFileAPI = if (proxyInitialized) api else null
        } catch (e: Exception) {
            Timber.e(e, "Unable to initialize the file proxy API")
        }

        Timber.i("File manager initialized. S3: $s3Initialized, proxy: $proxyInitialized, local file server: $usingLocalFileServer")
        return s3Initialized || proxyInitialized
    }

    // ---- state ----

    fun getFileState(guid: String): FileState {
        states[guid]?.let { return it }
        return when {
            findDecryptedFiles(guid).isNotEmpty() -> FileState.Decrypted
            context.getEncryptedFile(guid).exists() -> FileState.Encrypted
            else -> FileState.NeedsDownload
        }
    }

    /** (guid, new state) for every change. */
    fun stateEvents(): Observable<Pair<String, FileState>> = stateSubject.hide()

    /** (guid, percent done) while a file moves up or down. */
    fun progressEvents(): Observable<Pair<String, Long>> = progressSubject.hide()

    /**
     * Records a step in progress or a failure; a finished step leaves the state to what is on
     * disc.
     */
    private fun setState(guid: String, state: FileState) {
        when (state) {
            FileState.Encrypted, FileState.Decrypted, FileState.NeedsDownload -> states.remove(guid)
            else -> states[guid] = state
        }
        stateSubject.onNext(Pair(guid, state))
    }

    private fun progressListener(guid: String): (Long, Long) -> Unit = { done, total ->
        if (total > 0) {
            progressSubject.onNext(Pair(guid, done * 100 / total))
        }
    }

    // ---- encryption ----

    /**
     * Encrypts a plaintext file into the encrypted-file store under the request's guid (or a new
     * one) and a new key.
     */
    fun encryptFile(request: FileEncryptionRequest): FileEncryptionResult {
        val guid = request.guid ?: fileEncryptor.generateGuid()
        val input = File(request.inputFile)
        if (!input.exists()) {
            Timber.e("File to encrypt does not exist: ${request.inputFile}")
            return FileEncryptionResult(false, guid = guid)
        }
        setState(guid, FileState.Encrypting)
        val key = fileEncryptor.generateDecryptionKey()
        val output = context.getEncryptedFile(guid)
        val success = try {
            fileEncryptor.encryptFile(input, output, key)
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
        if (!success) {
            output.delete()
            setState(guid, FileState.FailedEncrypting)
            return FileEncryptionResult(false, guid = guid)
        }
        val hash = fileEncryptor.hashFile(output)
        setState(guid, FileState.Encrypted)
        return FileEncryptionResult(true, output.absolutePath, guid, hash, key)
    }

    /**
     * Decrypts the stored encrypted file of the guid into the request's folder and name. An
     * existing output is kept unless the request says to overwrite it.
     */
    fun decryptFile(request: FileDecryptionRequest): FileDecryptionResult {
        val output = File(request.outputFolder, request.outputFileName)
        if (output.exists() && !request.overwrite) {
            return FileDecryptionResult(true, output)
        }
        val encrypted = context.getEncryptedFile(request.guid)
        if (!encrypted.exists()) {
            Timber.e("No encrypted file to decrypt for ${request.guid}")
            setState(request.guid, FileState.FailedDecrypting)
            return FileDecryptionResult(false)
        }
        setState(request.guid, FileState.Decrypting)
        output.parentFile?.mkdirs()
        // Decrypted into a temporary file first, so a failure never leaves a partial output.
        val temporary = File(output.parentFile, "${output.name}.part")
        val success = try {
            fileEncryptor.decryptFile(encrypted, temporary, request.decryptionKey)
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
        if (!success || !(output.delete() || !output.exists()) || !temporary.renameTo(output)) {
            temporary.delete()
            setState(request.guid, FileState.FailedDecrypting)
            return FileDecryptionResult(false)
        }
        setState(request.guid, FileState.Decrypted)
        return FileDecryptionResult(true, output)
    }

    // ---- transfer ----

    /**
     * Uploads the encrypted file of the guid to the S3 file store (file API version 1).
     */
    fun uploadFile(guid: String): Boolean {
        val api = s3FileAPI
        val encrypted = context.getEncryptedFile(guid)
        if (api == null || !encrypted.exists()) {
            Timber.e("Unable to upload $guid. API initialized: ${api != null}, file exists: ${encrypted.exists()}")
            setState(guid, FileState.FailedUpload)
            return false
        }
        setState(guid, FileState.Uploading)
        val success = try {
            api.uploadFile(guid, encrypted, progressListener(guid)).blockingGet()
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
        setState(guid, if (success) FileState.Encrypted else FileState.FailedUpload)
        return success
    }

    /**
     * Uploads the encrypted file of the guid through the server's file proxy (file API version 2).
     * The server names the file anew: the stored file is renamed to the guid it returns.
     * @return the server's answer (guid and domain), or null on failure.
     */
    fun uploadFileWithProxy(guid: String): FileProxyUploadResponse? {
        val api = proxyFileAPI
        val session = SelrofenSession.getActiveSession()
        val encrypted = context.getEncryptedFile(guid)
        if (api == null || session == null || !encrypted.exists()) {
            Timber.e("Unable to upload $guid through the proxy. API initialized: ${api != null}, session: ${session != null}, file exists: ${encrypted.exists()}")
            setState(guid, FileState.FailedUpload)
            return null
        }
        setState(guid, FileState.Uploading)
        val response = try {
            api.uploadFile(session.usernameHash, session.appID, session.deviceID, session.sessionID, encrypted,
                progressListener(guid)).blockingGet()
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
        if (response == null || response.guid.isEmpty()) {
            setState(guid, FileState.FailedUpload)
            return null
        }
        if (response.guid != guid) {
            if (!encrypted.renameTo(context.getEncryptedFile(response.guid))) {
                Timber.w("Unable to rename uploaded file $guid to ${response.guid}")
            }
            findDecryptedFiles(guid).forEach { file ->
                file.renameTo(File(file.parentFile, response.guid + file.name.removePrefix(guid)))
            }
            setState(guid, FileState.NeedsDownload)
        }
        setState(response.guid, FileState.Encrypted)
        return response
    }

    /**
     * Downloads the encrypted file of the guid (from the file proxy for file API version 2, else
     * from S3) and checks it against the hash the message gave.
     */
    fun downloadFile(guid: String, fileHash: String?, domain: String?): Boolean {
        val session = SelrofenSession.getActiveSession()
        val useProxy = session != null && session.fileApiVersion >= 2 && proxyFileAPI != null
        val api = if (useProxy) proxyFileAPI else s3FileAPI ?: proxyFileAPI
        if (api == null) {
            Timber.e("Unable to download $guid, no file API initialized")
            setState(guid, FileState.FailedDownload)
            return false
        }
        setState(guid, FileState.Downloading)
        val temporary = File(context.getTemporaryFileDirectory(), "$guid.download")
        val downloaded = try {
            if (api === proxyFileAPI && session != null) {
                api.downloadFile(session.usernameHash, session.appID, session.deviceID, session.sessionID, guid, domain,
                    temporary, progressListener(guid)).blockingGet()
            } else {
                api.downloadFile(guid, temporary, progressListener(guid)).blockingGet()
            }
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
        // A file whose hash differs from the one the sender gave is not kept.
        val hashMatches = downloaded && (fileHash.isNullOrEmpty() ||
            fileEncryptor.hashFile(temporary).equals(fileHash, ignoreCase = true))
        val destination = context.getEncryptedFile(guid)
        val success = hashMatches && (destination.delete() || !destination.exists()) && temporary.renameTo(destination)
        if (!success) {
            if (downloaded && !hashMatches) Timber.e("Downloaded file $guid does not match its hash")
            temporary.delete()
            setState(guid, FileState.FailedDownload)
            return false
        }
        setState(guid, FileState.Encrypted)
        return true
    }

    // ---- import / temporary files ----

    /**
     * Copies a file the user picked (content or file URI) into the decrypted-file store under a new
     * guid, ready to be encrypted and sent. Files above the request's size limit are refused.
     */
    fun importFile(request: FileImportRequest): FileImportResult {
        val resolver = context.contentResolver
        val guid = fileEncryptor.generateGuid()
        val fileName = if (request.fileName.isNullOrEmpty()) request.uri.getFileName(resolver).ifEmpty { guid } else request.fileName
        val mimeType = if (request.mimeType.isNullOrEmpty()) resolver.getType(request.uri) ?: "application/octet-stream" else request.mimeType
        val destination = File(context.getDecryptedFileDirectory(), generateDecryptedFileName(guid, fileName, mimeType))
        return try {
            val input = resolver.openInputStream(request.uri) ?: return FileImportResult(false, request.uri)
            var size = 0L
            var tooLarge = false
            input.use { stream ->
                destination.outputStream().use { out ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        size += read
                        if (request.maxFileSize > 0 && size > request.maxFileSize) {
                            tooLarge = true
                            break
                        }
                        out.write(buffer, 0, read)
                    }
                }
            }
            if (tooLarge) {
                Timber.w("Imported file is larger than ${request.maxFileSize} bytes")
                destination.delete()
                FileImportResult(false, request.uri, guid, fileName, mimeType, size, sizeTooLarge = true)
            } else {
                setState(guid, FileState.Decrypted)
                FileImportResult(true, Uri.fromFile(destination), guid, fileName, mimeType, size)
            }
        } catch (e: Exception) {
            Timber.e(e, "Unable to import file")
            destination.delete()
            FileImportResult(false, request.uri)
        }
    }

    /** A new empty file in the app's temporary directory. */
    @JvmOverloads
    fun createTemporaryFile(fileType: FileType? = null): File =
        File.createTempFile("tmp", fileType?.extension, context.getTemporaryFileDirectory())

    /**
     * A new empty temporary file that another app (camera) may write, as a content URI. It is
     * kept until [deleteTemporarySharedFile].
     */
    fun createTemporarySharedFile(fileType: FileType): Uri {
        deleteTemporarySharedFile()
        val file = createTemporaryFile(fileType)
        temporarySharedFile = file
        return FileProvider.getUriForFile(context, fileProviderAuthority(), file)
    }

    fun deleteTemporarySharedFile() {
        temporarySharedFile?.delete()
        temporarySharedFile = null
    }

    /**
     * A content URI through which another app may read the (decrypted) file. The file is locked:
     * decrypted-file clean-ups leave it until the locks are removed.
     */
    fun getFileShareUri(file: File): Uri {
        try {
            File(context.getLockFileDirectory(), file.name).createNewFile()
        } catch (e: Exception) {
            Timber.e(e, "Unable to lock ${file.name}")
        }
        return FileProvider.getUriForFile(context, fileProviderAuthority(), file)
    }

    private fun fileProviderAuthority() = "${context.packageName}$FILE_PROVIDER_SUFFIX"

    // ---- deletion ----

    /**
     * Deletes the stored encrypted file of the guid and, when asked, its decrypted copies.
     */
    fun deleteFiles(guid: String, includeDecrypted: Boolean) {
        context.getEncryptedFile(guid).delete()
        if (includeDecrypted) {
            findDecryptedFiles(guid).forEach { it.delete() }
        }
        states.remove(guid)
        setState(guid, getFileState(guid))
    }

    /** Deletes every stored attachment file, encrypted and decrypted. */
    fun deleteAllFiles() {
        Timber.i("Deleting all files")
        val guids = states.keys.toMutableSet()
        context.getEncryptedFileDirectory().listFiles()?.forEach { if (it.delete()) guids.add(it.name) }
        context.getDecryptedFileDirectory().listFiles()?.forEach { if (it.isFile && it.delete()) guids.add(it.name.substringBefore('.')) }
        context.getLockFileDirectory().listFiles()?.forEach { it.delete() }
        states.clear()
        guids.forEach { stateSubject.onNext(Pair(it, FileState.NeedsDownload)) }
    }

    override fun removeDecryptedFileLocks() {
        context.getLockFileDirectory().listFiles()?.forEach { it.delete() }
    }

    override fun cleanupDecryptedFiles(includeLockedFiles: Boolean) {
        val locked = context.getLockFileDirectory().list()?.toSet() ?: emptySet()
        var count = 0
        context.getDecryptedFileDirectory().listFiles()?.forEach { file ->
            if (file.isFile && (includeLockedFiles || file.name !in locked)) {
                if (file.delete()) {
                    count++
                    stateSubject.onNext(Pair(file.name.substringBefore('.'), getFileState(file.name.substringBefore('.'))))
                }
            }
        }
        if (includeLockedFiles) {
            removeDecryptedFileLocks()
        }
        Timber.i("Cleaned up $count decrypted files")
    }

    private fun findDecryptedFiles(guid: String): List<File> =
        context.getDecryptedFileDirectory().listFiles { file ->
            file.isFile && (file.name == guid || file.name.startsWith("$guid."))
        }?.toList() ?: emptyList()

    companion object {
        /** Authority of the FileProvider that shares attachment files: the package name plus this. */
        const val FILE_PROVIDER_SUFFIX = ".files.provider"
    }
}
