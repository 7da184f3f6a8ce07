package com.selrofen.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

import com.google.protobuf.ByteString
import com.lanbetro.selrofen.FileParams
import com.selrofen.proto.MessageProto

import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest

import kotlin.text.CharDirectionality

import timber.log.Timber

private val directoryDecrypted = "dec"
private val directoryDecryptedLocks = "locks"
private val directoryEncrypted = "enc"
private val directoryTemporary = "tmp"

/**
 * Returns a handle to the folder where encrypted files should be stored.
 */
fun Context.getEncryptedFileDirectory() =
    File(filesDir, directoryEncrypted).apply { mkdirs() }

/**
 * Returns a handle to the folder where unencrypted files should be stored.
 */
fun Context.getDecryptedFileDirectory(): File {
    // Decrypted copies live under cacheDir, which the system may clear, while encrypted files stay
    // in filesDir.
    return File(cacheDir, directoryDecrypted).apply { mkdirs() }
}

/**
 * Returns a handle to the folder where locked, unencrypted files should be stored.
 */
fun Context.getLockFileDirectory() =
    File(getDecryptedFileDirectory(), directoryDecryptedLocks).apply { mkdirs() }

/**
 * Returns a handle to the encrypted file.
 */
fun Context.getEncryptedFile(guid: String) = File(getEncryptedFileDirectory(), guid)

/**
 * Returns a handle to the decrypted file.
 */
fun Context.getDecryptedFile(fileName: String) = File(getDecryptedFileDirectory(), fileName)

/**
 * Returns a handle to the decrypted file.
 */
fun Context.getDecryptedFile(params: FileParams) =
    File(getDecryptedFileDirectory(), params.decryptedFileName)

/**
 * Returns a handle to the decrypted file.
 */
fun Context.getDecryptedFile(
    metaData: MessageProto.MessageBody.File.Metadata
) = File(getDecryptedFileDirectory(), metaData.decryptedFileName)

/**
 * Returns a handle to the decrypted file.
 */
fun Context.getDecryptedFile(guid: String, givenFileName: String, mimeType: String?) =
    File(getDecryptedFileDirectory(), generateDecryptedFileName(guid, givenFileName, mimeType))

/**
 * Returns a handle to the folder where temporary files should be stored.
 */
fun Context.getTemporaryFileDirectory() =
    File(cacheDir, directoryTemporary).apply { mkdirs() }

/**
 * Returns a handle to the public directory where files can be downloaded.
 */
fun Context.getDownloadsDirectory(): File {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply {
        // Make sure the folder exists
        mkdirs()
    }
}

/**
 * Returns a handle to the database directory
 */
fun Context.databaseDirectory() =
    File(filesDir.parentFile, "databases")

/**
 * Generates the decrypted file name as: {guid}.{ext}.
 *
 * @param guid Guid for the file
 * @param givenFileName Decrypted file name
 * @param mimeType Mime Type of the file or null
 * @return Decrypted file name
 */
fun generateDecryptedFileName(guid: String, givenFileName: String, mimeType: String?): String {
    // Requiring i > 0 means a leading dot is not an extension. For example, "a.tar.gz" gives "gz",
    // and ".hidden" gives no extension.
    val i = givenFileName.lastIndexOf(".")
    var ext = if (givenFileName.isNotEmpty() && i > 0) {
        givenFileName.substring(i + 1)
    } else {
        ""
    }

    // If the ext is empty and we have a mime type try get the file extension
    // from the mime type
    if (ext.isEmpty() && mimeType.isNullOrEmpty().not()) {
        // The mime type is used only when the name has no extension. An unknown mime type leaves
        // the name without one, so the result is the bare guid.
        ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
    }

    return when (ext.isNotEmpty()) {
        true -> "$guid.$ext"
        false -> guid
    }
}

/**
 * Creates filename and an extension based on the input filename, falls back
 * to the mimetype strategy if there is no file extension.
 */
fun generatePlaintextFileName(fileName: String, mimeType: String?): String {
    val i = fileName.lastIndexOf(".")

    var name: String
    var ext: String

    // For example, "photo.jpeg" splits into "photo" and "jpeg". "notes" with "image/png" becomes
    // "notes.png".
    if (i > 0) {
        name = fileName.substring(0, i)
        ext = fileName.substring(i + 1)
    } else {
        name = fileName
        ext = ""
    }

    if (ext.isEmpty() && mimeType.isNullOrEmpty().not()) {
        ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
    }

    return when (ext.isNotEmpty()) {
        true -> "$name.$ext"
        false -> name
    }
}

val MessageProto.MessageBody.File.Metadata.decryptedFileName
    get() = generateDecryptedFileName(guid, name, mimetype)

val FileParams.decryptedFileName
    get() = generateDecryptedFileName(guid, fileName, mimeType)

/**
 * Converts the FileParams object to a MessageProto.MessageBody.File object.
 * The application Context is required to be able to inspect the file itself.
 */
fun FileParams.toFile(context: Context): MessageProto.MessageBody.File {
    // Populate the file metadata
    val decryptedFile = context.getDecryptedFile(decryptedFileName)
    val metaDataBuilder = MessageProto.MessageBody.File.Metadata.newBuilder()
    metaDataBuilder.name = fileName
    metaDataBuilder.mimetype = mimeType
    // The size comes from the decrypted copy on disk, and it is 0 if that file does not exist.
    metaDataBuilder.size = decryptedFile.length()
    metaDataBuilder.comment = ""
    metaDataBuilder.guid = guid
    metaDataBuilder.key = ByteString.copyFrom(decryptionKey)
    metaDataBuilder.fileHash = encryptedFileHash

    // Protobuf setters throw on null, so optional fields are set only when present.
    if (null != domain) {
        metaDataBuilder.domain = domain
    }

    // The uploader and timestamp are set together, and only when the uploader is non-empty.
    if (uploadedByUser.isNullOrEmpty().not()) {
        metaDataBuilder.uploadedByUser = uploadedByUser
        metaDataBuilder.uploadedTimestamp = uploadedTimestamp
    }

    // The metadata is built here, before any mime type correction below. It keeps the caller's
    // mimetype, and only this FileParams is updated.
    val fileMetaData = metaDataBuilder.build()

    // Populate the whole file object
    val fileBuilder = MessageProto.MessageBody.File.newBuilder()
        .setFileMetadata(fileMetaData)

    when {
        // An octet-stream file is probed as well, since it may be an image of an unlabelled type.
        mimeType.startsWith("image") || mimeType.equals(
            "application/octet-stream", ignoreCase = true
        ) -> {
            // Only the header is read, so no bitmap is allocated. The width and height stay -1
            // when the file cannot be decoded.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(decryptedFile.absolutePath, options)

            val width = options.outWidth
            val height = options.outHeight

            // The mime type is replaced only when the decoder reports one that differs.
            if (options.outMimeType.isNullOrEmpty().not() &&
                mimeType.equals(options.outMimeType, ignoreCase = true).not()
            ) {
                setMimeType(options.outMimeType)
            }

            val imageMetaBuilder = MessageProto.MessageBody.File.ImageMeta.newBuilder()
                .setWidth(width.toLong())
                .setHeight(height.toLong())

            if (isScreenshot) {
                imageMetaBuilder.screenshotMeta =
                    MessageProto.MessageBody.File.ScreenshotMeta.newBuilder().build()
            }
            fileBuilder.imageMetadata = imageMetaBuilder.build()
        }
        // Audio metadata is attached only when the image branch did not match.
        audioDuration > 0 -> {
            fileBuilder.audioMetadata = MessageProto.MessageBody.File.AudioMeta.newBuilder()
                .setDuration(audioDuration)
                .build()
        }
    }

    return fileBuilder.build()
}

/**
 * Returns an intent to select an openable item
 *
 * @param mimeType Optional mime type of item to select. Defaults to any type.
 */
fun getSelectionIntent(mimeType: String = "*/*"): Intent {
    return Intent().apply {
        action = Intent.ACTION_GET_CONTENT
        type = mimeType
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    }
}

/**
 * Removes right-to-left override characters from a file path.
 */
fun String.sanitize(): String {
    // Only RIGHT_TO_LEFT_OVERRIDE characters are dropped, so a name cannot display its extension
    // reversed. Other bidi controls are kept.
    return this.filterNot { it.directionality == CharDirectionality.RIGHT_TO_LEFT_OVERRIDE }
}

/**
 * Generates a file hash using the provided algorithm
 */
fun File.hash(algorithm: String): ByteArray {
    // An unknown algorithm name throws NoSuchAlgorithmException.
    val sha = MessageDigest.getInstance(algorithm)
    this.inputStream().use { fis ->
        DigestInputStream(fis, sha).use { dis ->
            val buffer = ByteArray(8192)
            // The loop body is empty because each read through DigestInputStream updates the
            // digest.
            while (dis.read(buffer, 0, buffer.size) != -1) {
            }
        }
    }

    return sha.digest()
}

/**
 * Attempts to get the filename of a Uri
 */
fun Uri.getFileName(contentResolver: ContentResolver): String {
    Timber.d("Generating file name from Uri: $this")
    Timber.d("LastPathSegment is: $lastPathSegment")
    // File URIs use the last path segment. Other URIs query DISPLAY_NAME, and a null cursor, no
    // rows or a null name give "".
    var result = if (scheme?.startsWith("file") == true) {
        Timber.d("Using lastPathSegment as fileName: $lastPathSegment")
        lastPathSegment.orEmpty()
    } else {
        val cursor = contentResolver.query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {

                it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)).let { fileName ->
                    Timber.d("Using contentResolver result as fileName: $fileName")
                    return@let fileName
                }
            } else {
                ""
            }
        }.orEmpty()
    }

    // If there is no extension, set it to be the mimeType extension
    if (result.contains('.').not()) {
        Timber.d("Adding extension to filename: $result")
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(contentResolver))
        if (!extension.isNullOrEmpty()) {
            result += ".$extension"
        }
    }

    return result
}

/**
 * Attempts to get the mimetype of a Uri
 */
fun Uri.getMimeType(contentResolver: ContentResolver): String {
    Timber.d("Generating mimeType for Uri: $this")
    // The lookup order is the resolver's type, then the extension in the URI, then
    // "application/octet-stream".
    return contentResolver.getType(this)
        ?: MimeTypeMap.getFileExtensionFromUrl(this.toString())
            ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
        ?: "application/octet-stream"
}

/**
 * Copies file to destination and returns true if the file exists and the copy was successful
 */
fun File.copy(destination: File, overwrite: Boolean = false): Boolean {
    return try {
        // Any failure, including an existing destination when overwrite is false, is logged and
        // returns false.
        copyTo(destination, overwrite, 1024).exists()
    } catch (e: Exception) {
        Timber.e(e)
        false
    }
}

fun File.renameIfExists(): File {
    if (exists()) {
        var count = 1
        var targetFile: File
        do {
            // For example, "a.txt" becomes "a (1).txt", then "a (2).txt", until an unused name is
            // found. The file is not created.
            val suffix = if (extension.isEmpty()) "" else ".$extension"
            targetFile = File(parentFile, "$nameWithoutExtension ($count)$suffix")
            count++
        } while (targetFile.exists())

        return targetFile
    } else {
        return this
    }
}

/**
 * Only the destination stream is closed here. The caller still owns this InputStream.
 */
fun InputStream.toFile(destination: File): Boolean {
    return try {
        destination.outputStream().use { this.copyTo(it) }
        destination.exists()
    } catch (e: Exception) {
        Timber.e(e)
        false
    }
}
