/*
 * Deletes files in the encrypted and decrypted file directories whose name, without its extension,
 * matches no file GUID found in the file-share messages. Each file-share payload is parsed as a
 * MessageProto.MessageBody to collect the GUIDs. Both directories are then walked, and unmatched
 * files are deleted while counts and byte totals are summed for the log. The method returns true
 * even if an exception stops it partway.
 */
package com.lanbetro.db

import android.content.Context
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.proto.MessageProto
import com.selrofen.util.getDecryptedFileDirectory
import com.selrofen.util.getEncryptedFileDirectory
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Migration to find "orphaned" files that are not associated with a message in the database and delete them.
 */
class FileMessageCleanupMigration : MigrationHelper.Migration {

    override fun performMigration(context: Context, database: SQLiteDatabase): Boolean {
        try {
            Timber.d("Generating lists of files")

            // Get the files for each message in the db
            var cursor = database.query("Selrofen_Message",
                    arrayOf("messagePayload"),
                    "messageType = ?",
                    arrayOf(SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE.msgTypeString),
                    null, null, null)
            val files = mutableListOf<MessageProto.MessageBody.File>()
            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val payload = cursor.getBlob(cursor.getColumnIndexOrThrow("messagePayload"))
                        try {
                            // A payload that fails to parse is skipped, so its GUID is not in the
                            // list. Its files on disk will then look orphaned and be deleted
                            // below.
                            val body = MessageProto.MessageBody.parseFrom(payload)
                            files.add(body.file)
                        } catch (e: Exception) {
                            Timber.e("Unable to process file message: " + e.message)
                            Timber.e(e)
                        }
                    } while (cursor.moveToNext())
                }
            }

            // fileIds is a List, so each contains call scans it linearly: n messages and m files
            // cost about n×m comparisons.
            val fileIds = files.map { it.fileMetadata.guid }
            Timber.i("Found ${fileIds.size} files in the database")

            // Now find files in the file directories that are not in the db and delete them

            var numberOfFilesDeleted = 0
            var totalFileSizeDeleted = 0L
            var numberOfDecryptedFilesDeleted = 0
            var totalDecryptedFileSizeDeleted = 0L

            Timber.i("Deleting encrypted files that are not in the database")
            context.getEncryptedFileDirectory().listFiles().forEach { file ->
                if (!fileIds.contains(file.nameWithoutExtension)) {
                    Timber.i("Deleting encrypted file: " + file.name)
                    // The size is read before deleting, because length() reports 0 once the file
                    // is gone.
                    val size = file.length()
                    if (file.delete()) {
                        // The counters and totals only grow when delete() returns true, so files
                        // that could not be removed are not counted.
                        numberOfFilesDeleted++
                        totalFileSizeDeleted += size
                    }
                }
            }

            Timber.i("Deleting decrypted files that are not in the database")
            context.getDecryptedFileDirectory().listFiles().forEach { file ->
                if (!fileIds.contains(file.nameWithoutExtension)) {
                    Timber.d("Deleting decrypted file: " + file.name)
                    val size = file.length()
                    if (file.delete()) {
                        numberOfDecryptedFilesDeleted++
                        totalDecryptedFileSizeDeleted += size
                    }
                }
            }

            Timber.i("Deleted $numberOfFilesDeleted encrypted files totalling $totalFileSizeDeleted bytes")
            Timber.i("Deleted $numberOfDecryptedFilesDeleted decrypted files totalling $totalDecryptedFileSizeDeleted bytes")

        } catch (e: Exception) {
            Timber.e(e)
        }
        // The method returns true whether or not an exception was caught.
        return true
    }
}
