/*
 * Starting from exportFile, the activity reads an AttachmentMetaData extra, opens the system
 * create-document picker once, and then handles the picked document in onActivityResult. There,
 * export runs on an IO thread, and the outcome is reported on the main thread with a toast and, on
 * success, a notification. The subscription is added to activeUIBag. metaData is read lazily from
 * the launching intent, so every read in one instance gives the same value. Every path through
 * onCreate and onActivityResult ends in finish, apart from the picker still being open.
 */
package com.selrofen.enterprise.messages

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.enterprise.util.getDecryptedFile
import com.selrofen.files.FileDecryptionRequest
import com.selrofen.util.getDecryptedFileDirectory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Saves an attachment to the device: the user picks where (the system's document picker), the
 * attachment is decrypted and its bytes are written there. The screen has no view of its own and
 * closes when the export is done or cancelled.
 */
class ExportFileActivity : ValidSessionActivity() {

    companion object {
        private const val EXTRA_META_DATA = "metaData"
        private const val REQUEST_EXPORT_FILE = 7100

        fun exportFile(context: Context, metaData: AttachmentMetaData) {
            val intent = Intent(context, ExportFileActivity::class.java).apply {
                putExtra(EXTRA_META_DATA, metaData)
                // Starting an activity from a context that is not an Activity, such as the
                // application context, needs FLAG_ACTIVITY_NEW_TASK; an Activity caller keeps the
                // screen in its own task.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Null when the intent has no extra under EXTRA_META_DATA, and onCreate then finishes at once.
     */
    private val metaData: AttachmentMetaData? by lazy { intent.getParcelableExtra<AttachmentMetaData>(EXTRA_META_DATA) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val metaData = metaData
        if (metaData == null) {
            Timber.e("No attachment to export")
            finish()
            return
        }
        // After a recreation the picker is already open.
        if (savedInstanceState == null) {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = metaData.mimeType.ifBlank { "*/*" }
                putExtra(Intent.EXTRA_TITLE, metaData.name)
            }
            startActivityForResult(intent, REQUEST_EXPORT_FILE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of requests this activity did not start are ignored.
        if (requestCode != REQUEST_EXPORT_FILE) return

        val target = data?.data
        val metaData = metaData
        // A cancelled picker gives a result code other than RESULT_OK, or no URI; nothing is
        // written and the screen closes.
        if (resultCode != Activity.RESULT_OK || target == null || metaData == null) {
            finish()
            return
        }
        activeUIBag.add(Single.fromCallable { export(metaData, target) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success ->
                    // As a FileExportRequest shows by default: the saved file, to open from the notification.
                    if (success) App.appContext.notificationManager.showFileExportCompletedNotification(metaData.name, target, metaData.mimeType)
                    val message = if (success) R.string.export_completed else R.string.error_exporting_file
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    finish()
                }, {
                    Timber.e(it)
                    Toast.makeText(this, R.string.error_exporting_file, Toast.LENGTH_SHORT).show()
                    finish()
                }))
    }

    /**
     * Decrypts the attachment (or reuses the decrypted copy) and copies it to the picked document.
     */
    private fun export(metaData: AttachmentMetaData, target: Uri): Boolean {
        // Only this file's name is used, as the output name of the decryption into
        // getDecryptedFileDirectory.
        val decryptedFile = getDecryptedFile(metaData)
        val result = App.appContext.fileManager.decryptFile(FileDecryptionRequest(
                guid = metaData.guid,
                decryptionKey = metaData.key,
                outputFolder = getDecryptedFileDirectory().absolutePath,
                outputFileName = decryptedFile.name))
        // A missing decrypted file or an unsuccessful result returns false, which shows the error
        // toast; an exception thrown here goes to the subscribe error handler instead.
        val file = result.decryptedFile ?: return false
        if (!result.success) return false
        val output = contentResolver.openOutputStream(target) ?: return false
        // use closes both streams even when copyTo throws.
        output.use { out -> file.inputStream().use { it.copyTo(out) } }
        return true
    }
}
