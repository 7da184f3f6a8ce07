/*
 * Watches the external images MediaStore for new screenshots while a conversation is registered,
 * and sends a file message flagged as a screenshot to that conversation for each one it accepts.
 * ScreenshotObserver runs on its own HandlerThread and queries each changed single-image Uri. For
 * each match it calls onScreenshotTaken with a Screenshot stamped with the registered vGroupID.
 * That method drops events taken in the background, while paused, without a vGroupID, or with an
 * empty file, and pushes the rest into a debounced processor. The processor imports a bundled
 * placeholder image through FileManager and hands the result to sendScreenshotFile. Detection
 * starts with register; unregister stops it and clears the id.
 */
package com.selrofen.enterprise.helpers

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.BaseColumns
import android.provider.MediaStore
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.FileParams
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.LifecycleMonitor
import com.selrofen.enterprise.util.PackageManagerUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.getMimeType
import com.selrofen.files.FileImportRequest
import com.selrofen.files.FileImportResult
import com.selrofen.files.FileManager
import com.selrofen.util.domain
import com.selrofen.util.getDecryptedFileDirectory
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import timber.log.Timber

class ScreenshotManager(
    private val context: Context,
    private val lifecycleMonitor: LifecycleMonitor,
    private val convoRepository: ConvoRepository,
    private val fileManager: FileManager
): ScreenshotListener {

    /**
     * Hot source for the pipeline built in init; onNext is called from the observer's handler
     * thread.
     */
    private val screenshotEvents = PublishProcessor.create<Screenshot>()
    private var lastSeenScreenshot: Screenshot? = null

    /**
     * Written by register/unregister and the pause calls, and read on the observer thread, so both
     * flags are volatile to keep writes visible across threads.
     */
    @Volatile
    private var vGroupID: String? = null
    @Volatile
    private var pauseScreenshotDetection = false
    private val screenshotObserver: ContentObserver

    init {
        Timber.d("Initializing ScreenshotManager")
        // ContentObserver callbacks are delivered on this thread's looper. The thread is started
        // once and is not quit in this class.
        val screenshotHandlerThread = HandlerThread("ScreenshotDetector")
        screenshotHandlerThread.start()
        // On ChromeOS screenshots are additionally detected via the Download dir
        val isChromium = PackageManagerUtil.checkIfRunningOnChromium(context)
        if (isChromium)
            Timber.i("Detected system to be a chromeOS. Will enable download folder screenshot detection.")
        // The Chromium flag adds download-folder paths as an accepted screenshot location in the
        // observer's path check.
        screenshotObserver = ScreenshotObserver(Handler(screenshotHandlerThread.looper), isChromium, context.contentResolver, this)
        // With a 200 ms debounce, a burst of emissions collapses to the last one. For example, two
        // callbacks 50 ms apart produce a single message.
        screenshotEvents
            .subscribeOn(Schedulers.io())
            .debounce(SCREENSHOT_DEBOUNCE, TimeUnit.MILLISECONDS)
            .doOnEach { notification ->
                if (notification.value != null)
                    lastSeenScreenshot = notification.value
            }
            .filter { screenshot ->
                val containsVGroupID = convoRepository.contains(screenshot.vGroupID)
                if (!containsVGroupID)
                    Timber.e("Ignoring screenshot in convo that doesn't exist anymore")
                containsVGroupID
            }
            .map() { screenshot ->
                Timber.i("Processing screenshot file ${screenshot.name}")
                // The !! relies on the contains check just above having passed for the same
                // vGroupID.
                val wci = convoRepository.get(screenshot.vGroupID)!!
                // The imported file is a copy of a bundled raw image, not the captured screenshot.
                // The screenshot's own path is used only for detection and the size check.
                val file = getScreenshotDummyFile()
                val request = FileImportRequest(
                    uri = Uri.fromFile(file),
                    fileName = file.name,
                    mimeType = file.getMimeType(),
                    maxFileSize = file.length()
                )
                // The import result is paired with the convo and the temp file, so later stages
                // can both send the message and clean up.
                val result = fileManager.importFile(request)
                return@map Triple(wci, result, file)
            }
            .doAfterNext { triple ->
                Timber.d("Finished importing screenshot: $triple")
                Timber.i("Finished importing screenshot: ${triple.second.guid}")
                // This runs before the success filter, so the temporary copy is deleted whether or
                // not the import succeeded.
                triple.third.delete()
            }
            .filter { triple ->
                val isSuccess = triple.second.success
                if (!isSuccess)
                    Timber.e("Ignoring screenshot because it could not be imported")
                isSuccess
            }
            .doOnError { Timber.e(it, "Failed to process screenshot") }
            .retry()
            .subscribe { triple ->
                val convo = triple.first
                val importResult = triple.second
                // Reached only for successful imports into convos that still exist. Errors
                // upstream are logged, and retry() resubscribes so later screenshots are still
                // processed.
                sendScreenshotFile(convo, importResult)
            }
            .disposeBy(App.appBag)
    }

    /**
     * Without read permission, or with FLAG_SECURE screenshots disabled, this returns before
     * storing the id or registering the observer.
     */
    fun register(vGroupID: String) {
        if (!ContextUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Timber.e("Ignoring screenshot monitoring because we don't have permission")
            return
        }
        if (PreferenceUtil.useFlagSecure(context)) {
            Timber.e("Ignoring screenshot monitoring because user has screenshots disabled")
            return
        }
        Timber.d("Registering for screenshot events")
        this.vGroupID = vGroupID
        // Passing true also notifies for descendant Uris, so per-image Uris (collection Uri plus
        // /id) reach onChange.
        context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, screenshotObserver)
    }

    fun unregister() {
        Timber.d("Unregistering from screenshot events")
        context.contentResolver.unregisterContentObserver(screenshotObserver)
        // Once the id is cleared, any callback still queued on the handler thread is dropped by
        // the missing-vGroupID check in onScreenshotTaken.
        vGroupID = null
    }

    /**
     * Pausing only gates onScreenshotTaken; the observer stays registered and still queries
     * MediaStore on every change.
     */
    fun resumeDetection() {
        if (pauseScreenshotDetection) {
            Timber.d("Resuming screenshot detection")
            pauseScreenshotDetection = false
        }
    }

    fun pauseDetection() {
        if (!pauseScreenshotDetection) {
            Timber.d("Pausing screenshot detection")
            pauseScreenshotDetection = true
        }
    }

    /**
     * Yields an empty string when unregistered so a Screenshot can still be built.
     * onScreenshotTaken checks the field itself, not the Screenshot's copy.
     */
    override fun getRegisteredVGroupID() = vGroupID ?: ""

    override fun onScreenshotTaken(screenshot: Screenshot) {
        // A screenshot while backgrounded is reported to the bug reporter and dropped.
        if (lifecycleMonitor.isBackground()) {
            Timber.e("Ignoring screenshot taken in background")
            SelrofenBugReporter.report(Exception("Screenshot taken in the background"))
            return
        }

        if (pauseScreenshotDetection) {
            Timber.d("Ignoring screenshot notification since we pause detection")
            return
        }
        if (vGroupID.isNullOrEmpty()) {
            Timber.e("Ignoring screenshot notification because vGroupID is missing")
            return
        }
        Timber.d("Received screenshot file: $screenshot")
        // File.length() also returns 0 for missing or unreadable files, so those are dropped too.
        if (File(screenshot.path).length() <= 0) {
            Timber.e("Ignoring screenshot because file has no data")
            return
        }

        Timber.i("Submitting screenshot ${screenshot.name} to processor")
        screenshotEvents.onNext(screenshot)
    }

    private fun sendScreenshotFile(convo: SelrofenConvoInterface, importResult: FileImportResult) {
        Timber.i("Sending screenshot ${importResult.guid} in ${convo.vGroupID}")
        // The message takes the convo's recipients, TTL and burn-on-read settings, with the file
        // marked as a screenshot and the domain taken from the current user.
        val fileParams = FileParams.Builder()
            .setMimeType(importResult.mimeType)
            .setFileName(importResult.fileName)
            .setGuid(importResult.guid)
            .setDomain(SelrofenUser.getSelfUser().domain())
            .setIsScreenshot(true)
            .build()
        val builder = UploadMessageParams.Builder()
            .setvGroupID(convo.vGroupID)
            .setRecipients(convo.allUsers)
            .setTtl(convo.ttl)
            .setBor(convo.burnOnRead)
            .setFileEncryptionParams(fileParams)
        UploadMessageService.sendFileMessage(context, builder.build())
    }

    private fun getScreenshotDummyFile(): File {
        val inputStream = context.resources.openRawResource(R.raw.screenshot_dummy)
        // Every run reuses the same file name. The pipeline handles one item at a time, so runs do
        // not overlap on it.
        val outFile = File(context.getDecryptedFileDirectory(), "screenshot.png")
        outFile.createNewFile()
        outFile.outputStream().use { out ->
            inputStream.copyTo(out)
        }
        inputStream.close()
        return outFile
    }

    companion object {
        // How fast we process screenshots
        private const val SCREENSHOT_DEBOUNCE = 200L
    }

    private class ScreenshotObserver(
        handler: Handler,
        private val enableDownloadFolderDetection: Boolean,
        private val contentResolver: ContentResolver,
        private val listener: ScreenshotListener
    ): ContentObserver(handler) {

        /**
         * matches() must cover the whole string, so only the collection Uri followed by one
         * numeric segment (e.g. .../media/42) passes. The bare collection Uri and longer paths
         * fail.
         */
        private val singleImageRegex = Regex("$MEDIA_EXTERNAL_URI_STRING/[0-9]+")

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            super.onChange(selfChange, uri)
            if (uri == null || !uri.toString().matches(singleImageRegex))
                return
            try {
                Timber.d("Checking for screenshot with Uri: $uri, selfChange: $selfChange")
                val cursor = contentResolver.query(uri, PROJECTION, null, null, null) ?: return
                cursor.use {
                    if (!it.moveToFirst())
                        return

                    val id = it.getLong(it.getColumnIndex(BaseColumns._ID))
                    val fileName = it.getString(it.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                    val filePath = it.getString(it.getColumnIndex(MediaStore.Images.Media.DATA))
                    // The IS_PENDING column exists only from Q on. Items still being written have
                    // it set to 1 and are skipped; a later change with it cleared can pass.
                    val isPending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            it.getInt(it.getColumnIndex(MediaStore.Images.Media.IS_PENDING)) == 1
                    val isFileScreenshot = fileName.lowercase(Locale.getDefault()).startsWith(FILE_NAME_PREFIX)
                    val isPathScreenshot = filePath.contains(PATH_SCREENSHOT, true)
                    val isDownloadPath = enableDownloadFolderDetection && filePath.contains(PATH_DOWNLOAD, true)
                    // A file is accepted only if its name starts with "screenshot"
                    // (case-insensitive) and its path contains "screenshots/", or "download/" on
                    // Chromium. Example: Screenshot_1.png under Pictures/Screenshots/ passes,
                    // while the same name under DCIM/ fails.
                    if (isPending || !isFileScreenshot || (!isPathScreenshot && !isDownloadPath)) {
                        Timber.i("Ignoring Uri because it's pending or not a screenshot. isPending=$isPending, isFileScreenshot=$isFileScreenshot, isPathScreenshot=$isPathScreenshot")
                        return
                    }
                    listener.onScreenshotTaken(
                        Screenshot(
                            vGroupID = listener.getRegisteredVGroupID(),
                            id = id,
                            uri = uri,
                            name = fileName,
                            path = filePath
                        )
                    )
                }
            } catch (e: Exception) {
                // Any failure in the query or column reads is logged, and that change is ignored.
                Timber.e(e)
            }
        }

        companion object {
            /**
             * IS_PENDING is projected only where the column exists, matching the SDK check in
             * onChange.
             */
            private val PROJECTION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                arrayOf(
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.IS_PENDING,
                )
            } else {
                arrayOf(
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATA,
                )
            }
            private val MEDIA_EXTERNAL_URI_STRING = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
            private const val FILE_NAME_PREFIX = "screenshot"
            private const val PATH_SCREENSHOT = "screenshots/"
            private const val PATH_DOWNLOAD = "download/"
        }
    }
}
