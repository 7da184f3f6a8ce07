/*
 * Timber tree that appends formatted lines to a per-day file inside logFolder. Construction
 * deletes files older than seven days but opens nothing. Setting enabled to true opens or creates
 * today's file in append mode, and setting it to false flushes and closes that file. enabled is
 * derived from the two active fields, which only openActiveLog and closeActiveLog change.
 * deleteLog and deleteLogs close the writer before deleting and reopen it afterwards when logging
 * was on.
 */
package com.selrofen.enterprise.logs

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** A debug logging implementation that prints to a log file. */
class FileLogger(val logFolder: File) : VerboseDebugTree() {

    // Log file formatting
    companion object {
        /**
         * Files whose last-modified time is earlier than now minus this (604,800,000 ms) are
         * removed at construction.
         */
        private val MAX_LOG_LIFETIME = TimeUnit.DAYS.toMillis(7)
        private const val LOG_FILE_DATE_TEMPLATE = "MMM_dd_yyyy"
        private const val LOG_FILE_EXTENSION = "log"
    }

    private val dateFormat = SimpleDateFormat("MM-dd HH.mm.ss.SSS", Locale.getDefault())
    private var activeLogWriter: FileOutputStream? = null
    private var activeLogFile: File? = null

    init {
        Timber.i("Initializing FileLogger")

        deleteOldLogs()
    }

    /** Is file logging enabled? */
    override var enabled: Boolean
        get() {
            return activeLogFile != null && activeLogWriter != null
        }
        set(value) {
            // Does nothing when the requested state already holds, so repeated sets neither reopen
            // nor close twice.
            if ((value && enabled) || (!value && !enabled)) {
                // Already in state
                return
            }
            if (value) {
                openActiveLog()
            } else if (!value) {
                closeActiveLog()
            }
        }

    // Log File Functions
    fun deleteLog(logFile: File) {
        // Keep track now so we can restart logging
        val restartLog: Boolean = (activeLogFile?.absolutePath == logFile.absolutePath)
        // Closing first flushes pending bytes and releases the stream before the file is removed.
        if (restartLog) {
            closeActiveLog()
        }

        logFile.delete()

        if (restartLog) {
            openActiveLog()
        }
    }

    fun deleteLogs() {
        // Captured before closing, because closing makes enabled false.
        val restartLog = enabled
        closeActiveLog()
        logFolder.deleteRecursively()

        if (restartLog) {
            openActiveLog()
        }
    }

    fun shareLog(context: Context, logFile: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.logs.provider", logFile)

    // Log File I/O
    private fun openActiveLog() {
        if (activeLogWriter != null) {
            // Already open
            return
        }

        // Create the next debug log file
        val newLogFileName = SimpleDateFormat(LOG_FILE_DATE_TEMPLATE, Locale.getDefault()).format(Date()) + ".$LOG_FILE_EXTENSION"
        // The folder itself may have been removed by deleteLogs()
        logFolder.mkdirs()
        // Opening again on the same day reuses that day's file, and append mode keeps its earlier
        // lines.
        val newLogFile = File(logFolder, newLogFileName)
        if (!newLogFile.exists()) {
            newLogFile.createNewFile()
        }

        activeLogFile = newLogFile
        activeLogWriter = FileOutputStream(newLogFile, true)
    }

    private fun closeActiveLog() {
        activeLogWriter?.let { writer ->
            writer.flush()
            writer.close()
        }
        // Clearing both fields is what makes enabled read false.
        activeLogWriter = null
        activeLogFile = null
    }

    private fun deleteOldLogs() {
        // listFiles gives null for a missing folder, which orEmpty turns into no work; the
        // descending sort only changes the order of deletion.
        logFolder.listFiles().orEmpty()
            .sortedByDescending { it.lastModified() }
            .filter { it.lastModified() < System.currentTimeMillis() - MAX_LOG_LIFETIME }
            .forEach {
                Timber.i("Deleting old log file: ${it.name}")
                it.delete()
            }
    }

    // Logging Tree Functions
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!enabled) {
            return
        }

        // minimumPriority is inherited from the parent tree; anything below it is dropped even
        // while enabled.
        if (priority < minimumPriority) {
            return
        }

        val logStatement = StringBuilder()

        // Each line is formatted as "<timestamp> <level>/<tag> <message>"
        logStatement.append(dateFormat.format(Date()))
        logStatement.append(" ")
        // Unrecognised priority values are written as ?, as is a null tag below.
        when (priority) {
            Log.VERBOSE -> logStatement.append("V")
            Log.DEBUG -> logStatement.append("D")
            Log.INFO ->logStatement.append("I")
            Log.WARN -> logStatement.append("W")
            Log.ERROR -> logStatement.append("E")
            Log.ASSERT -> logStatement.append("A")
            else -> logStatement.append("?")
        }
        logStatement.append("/")
        logStatement.append(tag ?: "?")
        logStatement.append(" ")
        logStatement.append(message)
        logStatement.appendLine()

        val log = logStatement.toString()

        // Each line is encoded as UTF-8 and flushed immediately, so the file is up to date after
        // every call.
        activeLogWriter?.let { writer ->
            writer.write(log.toByteArray())
            writer.flush()
        }
    }
}
