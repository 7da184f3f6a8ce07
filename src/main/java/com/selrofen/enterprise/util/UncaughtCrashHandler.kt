/*
 * Saves an uncaught exception to a fixed report file under the app's files directory, then passes
 * it on to the handler it was given, or prints it to standard error when that is null.
 * uncaughtException logs the error, has writeStacktrace write a short header plus the stack trace
 * to the path from getExceptionFile, and only then delegates.
 */
package com.selrofen.enterprise.util

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import timber.log.Timber

class UncaughtCrashHandler
constructor(private val context: Application, private val defaultCrashHandler: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        Timber.e("Uncaught Exception: ${e.message}")
        Timber.e(e)
        // The next screen shown offers this report (CrashAlertDialogFragment).
        writeStacktrace(e, getExceptionFile(context))

        // The delegation comes after the write, so the report is on disk before the previous
        // handler takes over.
        if (defaultCrashHandler != null) {
            defaultCrashHandler.uncaughtException(t, e)
        } else {
            e.printStackTrace(System.err)
        }
    }

    private fun writeStacktrace(e: Throwable, file: File) {
        try {
            val msg: ByteArray = with(StringBuilder()) {
                append("Package name: com.selrofen.enterprise")
                appendln()
                append("App version: 5960311")
                appendln()
                appendln()
                toString()
            }.toByteArray()
            val stackTrace = Log.getStackTraceString(e).toByteArray()

            // Deleting first means each crash replaces the earlier report instead of appending to
            // it.
            file.apply {
                delete()
                createNewFile()
                run {
                    outputStream().use {
                        it.write(msg)
                        it.write(stackTrace)
                    }
                }
            }
        } catch (e: Exception) {
            // Write failures are only printed, so the crash still reaches the delegation step.
            e.printStackTrace()
        }
    }

    companion object {
        private const val CRASH_FOLDER = "crashes"
        private const val CRASH_FILE = "exception.log"

        @JvmStatic
        fun getExceptionFile(context: Context): File {
            val file = File(context.filesDir, CRASH_FOLDER)
            // The result of mkdirs is ignored, so a missing folder surfaces only when the file is
            // created.
            file.mkdirs()

            return File(file, CRASH_FILE)
        }
    }
}
