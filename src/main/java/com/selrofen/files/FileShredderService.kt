/*
 * Fills free space in the app's cache storage with zero-filled files in a dedicated subfolder and
 * later deletes them. The background mode adds one file on a fixed interval and empties the folder
 * whenever ten files have piled up. The manual mode returns a Flowable that keeps writing until
 * free space drops below one file or the amount written reaches the free space measured at the
 * start. It emits progress as a fraction and then deletes everything. The two disposable fields
 * record what is running. The manual run stops the background one first, and
 * stopBackgroundShredder resets both so they can start again.
 */
package com.selrofen.files

import android.content.Context
import android.os.StatFs
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenDBAdapter
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import timber.log.Timber

class FileShredderService(private val context: Context) {

    /**
     * A non-null value means the interval is running, and startBackgroundShredder then returns
     * early.
     */
    private var backgroundShredderDisposable: Disposable? = null
    /**
     * A non-null value blocks further cleanups until stopBackgroundShredder clears it.
     */
    private var cleanupDisposable: Disposable? = null

    companion object {
        private const val FOLDER_NAME = "fst"
        private const val SHREDDER_MAX_FILE_COUNT = 10
        private const val SHREDDER_FILE_SIZE = 10.0
        /**
         * This is a decimal size of 10 × 1000² = 10,000,000 bytes, not 10 × 1024².
         */
        private val SHREDDER_FILE_SIZE_BYTES = SHREDDER_FILE_SIZE * 1000.0.pow(2)
        /**
         * The length in seconds of the window over which intensity spreads file writes.
         */
        private const val SHREDDER_TIME_FRAME = 60.0
    }

    fun startBackgroundShredder() {
        // Nothing starts without the database, and a second call while running would leak the
        // first subscription.
        if (!SelrofenDBAdapter.doesDBExist(context) || backgroundShredderDisposable != null)
            return

        val intensity = SelrofenConfig.getShredderIntensity()

        if (intensity <= 0)
            return

        // The interval is 60 / (intensity / 10) seconds. Intensity 5 gives 120 s and intensity 20
        // gives 30 s. Intensity 1000 gives 0.6, which truncates to 0 and is then raised to 1 s.
        fun calculateInterval(): Long {
            return (SHREDDER_TIME_FRAME / ((intensity.toDouble() / SHREDDER_MAX_FILE_COUNT))).toLong().coerceAtLeast(1)
        }

        Timber.i("Starting File Shredder Service with intensity ${intensity} and interval ${calculateInterval()}s")

        backgroundShredderDisposable = Observable.interval(calculateInterval(), TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .map { context.cacheDir.absoluteFile.let { File(it, FOLDER_NAME).apply { mkdirs() } } }
            .subscribe { folder ->
                val files = folder.listFiles()
                // The count is checked before writing, so the folder peaks at ten files (about 100
                // MB). On the next tick it is emptied and then gets one new file.
                if (files.size >= SHREDDER_MAX_FILE_COUNT) { // Max file count reached, shred everything
                    Timber.i("Shredding files")
                    files.forEach { file -> file.delete() }
                }

                try {
                    Timber.d("Creating file #${folder.listFiles().size + 1} with file size ${SHREDDER_FILE_SIZE}MB")

                    val fileName = System.currentTimeMillis().toString()
                    val file = File(folder, fileName)

                    val outputStream = FileOutputStream(file)
                    // file.length() grows with each unbuffered write. 1 KB blocks need 9,766
                    // writes, giving 10,000,384 bytes.
                    while (file.length() < SHREDDER_FILE_SIZE_BYTES) {
                        outputStream.write(ByteArray(1024))
                    }

                    outputStream.flush()
                    outputStream.close()
                } catch (e: Exception) {
                    // Errors such as a full disk are caught inside the subscriber, so the interval
                    // keeps running and later ticks try again.
                    Timber.e(e)
                }
            }
    }

    fun stopBackgroundShredder() {
        Timber.i("Stopping File Shredder Service")

        backgroundShredderDisposable?.dispose()
        cleanupDisposable?.dispose()

        backgroundShredderDisposable = null
        cleanupDisposable = null
    }

    /**
     * memoryWritten and initialFreeMemory are captured when this method is called, not when the
     * Flowable is subscribed. The fill loop runs on whichever thread subscribes.
     */
    fun startManualShredder(): Flowable<Float> {
        var memoryWritten = 0L
        val initialFreeMemory = freeMemory()

        return Flowable.create<Float>({
            // Stops the background interval so it does not write into or empty the same folder
            // during the manual run.
            stopBackgroundShredder()

            Timber.i("Starting Manual File Shredder Service")

            val folder = context.cacheDir.absoluteFile.let { File(it, FOLDER_NAME).apply { mkdirs() } }

            // Kept so that cancellation, which may run on another thread, can interrupt the fill
            // loop.
            val thread = Thread.currentThread()

            // On dispose, the fill loop is interrupted and the files written so far are deleted
            // straight away.
            it.setCancellable {
                Timber.i("Manual shredder cancelled, shredding files")
                thread.interrupt()
                
                folder.listFiles().forEachIndexed { index, file ->
                    file.delete()
                    Timber.i("File #${index + 1} Shredded")
                }
            }

            var availableMemory = initialFreeMemory

            Timber.i("Available Memory: $availableMemory")

            // Stops once free space is less than one more 10 MB file.
            while (availableMemory >= SHREDDER_FILE_SIZE_BYTES) {
                // Thread.interrupted() also clears the flag, so it is seen once and the loop
                // breaks.
                if (Thread.interrupted())
                    break

                try {
                    Timber.i("Creating file #${folder.listFiles().size + 1}")
                    val fileName = System.currentTimeMillis().toString()
                    val file = File(folder, fileName)
                    val outputStream = FileOutputStream(file)
                    // 4 KB blocks need 2,442 writes per file, giving 10,002,432 bytes.
                    // memoryWritten sums the bytes across all files.
                    while (file.length() < SHREDDER_FILE_SIZE_BYTES) {
                        outputStream.write(ByteArray(4096))
                        memoryWritten += 4096
                    }
                    outputStream.flush()
                    outputStream.close()
                } catch (e: Exception) {
                    Timber.e(e)
                    // Any write failure ends the fill phase, but the files below are still
                    // deleted.
                    break
                }

                // The value is a fraction, not 0–100. For example, 50,000,000 bytes written of
                // 200,000,000 initially free gives 0.25.
                val percentage = percentageUsed(memoryWritten, initialFreeMemory)

                // Values of 1 or more are not emitted here. The final 1.0 below stands for the
                // end.
                if (percentage >= 1) break

                it.onNext(percentage)

                Timber.i("Percentage: $percentage")

                // Re-reads free space, because other writers on the same storage can change it
                // too.
                availableMemory = freeMemory()

                Timber.i("Available Memory: $availableMemory")
            }

            folder.listFiles().let {files ->
                Timber.i("Manually shredding files")

                files.forEachIndexed { index, file ->
                    file.delete()
                    Timber.i("File #${index + 1} Shredded")
                }
            }

            // 1.0 is emitted even when filling stopped early because of an error, interruption or
            // low space.
            it.onNext(1.0f)
            it.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    fun cleanupShredderFiles() {
        if (cleanupDisposable != null) return

        // Deletes the files once on a computation thread. The disposable stays set after success,
        // so later calls do nothing until stopBackgroundShredder runs.
        cleanupDisposable = Single.just(true)
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .map { context.cacheDir.absoluteFile.let { File(it, FOLDER_NAME).apply { mkdirs() } } }
            .subscribe { folder ->
                folder.listFiles().let {files ->
                    Timber.i("Cleaning up shredder files")

                    files.forEachIndexed { index, file ->
                        file.delete()
                        Timber.i("File #${index + 1} Shredded")
                    }
                }
            }
    }

    private fun freeMemory(): Long {
        val statFs = StatFs(context.cacheDir.absolutePath)
        // Bytes available to the app on the cache's filesystem: available blocks times block size.
        return statFs.availableBlocksLong * statFs.blockSizeLong
    }

    private fun percentageUsed(memoryWritten: Long, initialFreeMemory: Long): Float {
        return (memoryWritten.toFloat() / initialFreeMemory.toFloat())
    }
}
