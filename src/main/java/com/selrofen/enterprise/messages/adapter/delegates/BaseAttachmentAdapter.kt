/*
 * Shared base for attachment delegates in the message list, giving them decryption, external
 * opening, export confirmation and in-app display of attached files. startFileDecryption runs
 * FileManager decryption off the main thread. On the main thread it then hands a PDF to
 * displayAttachment when local PDF rendering is enabled, or passes other files to
 * openFileExternally. The decrypted file's location comes from ContextUtils.getDecryptedFile both
 * when writing and when opening, so both steps resolve the same path. The dialog and overlay paths
 * need the context to be a BaseActivity and return silently otherwise.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.SelrofenSDK
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.messages.ExportFileActivity
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.MIME_PDF
import com.selrofen.enterprise.views.AttachmentView
import com.selrofen.files.FileDecryptionRequest
import com.selrofen.files.FileManager
import com.selrofen.files.FileState
import com.selrofen.util.getDecryptedFileDirectory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

abstract class BaseAttachmentAdapter<ViewHolder : RecyclerView.ViewHolder, Model : Any>(
        attachmentAdapter: DelegateRecyclerAdapter,
        val context: Context,
        val fileManager: FileManager)
    : DelegateAdapter<ViewHolder, Model>(attachmentAdapter) {

    /**
     * Read once when the adapter is built, so a later change to the preference does not affect
     * this instance.
     */
    protected val shouldRenderPDFLocally = PreferenceUtil.shouldRenderPDFLocally(context)

    /**
     * Fetched from the SDK on first access rather than at construction.
     */
    protected val selfUser: SelrofenUserInterface by lazy { SelrofenSDK.getInstance().selfUser }

    /**
     * Decryption is asynchronous and the call returns at once; the subscription is added to
     * activeUIBag only when context is a BaseActivity, otherwise it is held nowhere.
     */
    fun startFileDecryption(metaData: AttachmentMetaData, openAfterDecrypting: Boolean) {
        // Both the source and the map run on the IO scheduler; only the result handling moves to
        // the main thread, where views and activities may be touched.
        val decryptionDisposable = Observable.just(metaData)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    // Unencrypted file, does not need to be a crypto file
                    val attachmentFile = ContextUtils.getDecryptedFile(context, it)
                    val ctx = context
                    // Output goes into the decrypted-file directory under the name ContextUtils
                    // chose, which is the same file openFileExternally and the attachment view
                    // later resolve.
                    fileManager.decryptFile(FileDecryptionRequest(guid = it.guid, decryptionKey = it.key,
                            outputFolder = ctx.getDecryptedFileDirectory().absolutePath,
                            outputFileName = attachmentFile.name))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ decryptionResult ->
                    val decryptionFailed = !decryptionResult.success &&
                            fileManager.getFileState(metaData.guid) != FileState.Decrypted
                    // An unsuccessful result still counts as success when the file state already
                    // reads Decrypted: success false with state Decrypted gives decryptionFailed
                    // false and the file opens. With openAfterDecrypting false, or on a real
                    // failure, nothing further happens.
                    if (!decryptionFailed) {
                        if (openAfterDecrypting) {
                            // Only PDFs with local rendering on stay inside the app; a PDF with
                            // the preference off, or any other MIME type, goes to an external
                            // viewer.
                            if (shouldRenderPDFLocally && metaData.mimeType == MIME_PDF) {
                                displayAttachment(metaData)
                            } else {
                                openFileExternally(metaData)
                            }
                        }
                    }
                }, { error ->
                    Timber.e(error, "Attachment decryption failed")
                })

        (context as? BaseActivity)?.activeUIBag?.add(decryptionDisposable)
    }

    fun openFileExternally(metaData: AttachmentMetaData) {
        val attachmentFile = ContextUtils.getDecryptedFile(context, metaData)

        val fileUri = fileManager.getFileShareUri(attachmentFile)
        val appIntent = Intent(Intent.ACTION_VIEW)
        appIntent.setDataAndType(fileUri, metaData.mimeType)
        // The flag on the intent covers the activity that gets launched; the loop below also
        // grants read access to each package that can handle the intent, so whichever one is
        // chosen can read the URI.
        appIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // When no activity resolves, the user gets a short toast and nothing is launched.
        if (appIntent.resolveActivity(context.packageManager) != null) {
            // Need to add read permission to all apps that can handle such intent.
            val resInfoList: List<ResolveInfo> = context.getPackageManager()
                .queryIntentActivities(appIntent, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(
                    packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            context.startActivity(appIntent)
        } else {
            val noAppText = context.getString(R.string.file_no_app_to_handle_request)
            Toast.makeText(context, noAppText, Toast.LENGTH_SHORT).show()
        }
    }

    fun displayExportFileDialog(metaData: AttachmentMetaData) {
        // A context that is not a BaseActivity makes this a silent no-op, since the alert helper
        // is called on BaseActivity.
        val activity = when (val ctx = context) {
            is BaseActivity -> ctx
            else -> return
        }

        activity.showAlertDialog(
                title = context.getString(R.string.dialog_title_warning),
                message = context.getString(R.string.msg_export_warning),
                positiveText = context.getString(R.string.dialog_button_export),
                positiveClickListener = DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    // Export starts only after the user confirms; the negative button just closes
                    // the dialog.
                    ExportFileActivity.exportFile(context, metaData)
                },
                negativeText = context.getString(R.string.dialog_button_cancel),
                negativeClickListener = DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                }
        )
    }

    fun displayAttachment(metaData: AttachmentMetaData) {
        val activity = when (val ctx = context) {
            is BaseActivity -> ctx
            else -> return
        }

        val window = activity.window
        val rootView = window.decorView.rootView

        // If there is already an attachment view do not show another. Only one at a time
        val populatedContent = rootView as ViewGroup
        // Any view tagged AttachmentView anywhere under the decor view blocks a second overlay, so
        // a repeated tap while one is showing does nothing.
        val foundView = populatedContent.findViewWithTag<View>("AttachmentView")

        if (foundView == null) {
            // The keyboard is hidden before the overlay is added on top of the window's root view.
            activity.dismissKeyboard()
            populatedContent.addView(AttachmentView(populatedContent.context, null, 0, metaData))
        }
    }
}
