/*
 * Plants two Timber trees, one of them given a logs folder under the app's files directory, then
 * switches both on or off and sets their shared minimum priority.
 */
package com.selrofen.enterprise.logs

import android.content.Context

import com.selrofen.enterprise.util.BuildUtils

import java.io.File

import timber.log.Timber

object SelrofenLog {

    private const val LOG_FOLDER = "logs"

    lateinit var fileLogger: FileLogger
    lateinit var consoleLogger: ConsoleLogger

    /**
     * Must run first, because the other methods read the lateinit loggers and throw before it has
     * run.
     */
    fun init(context: Context) {
        val logDirectory = File(context.filesDir, LOG_FOLDER)
        logDirectory.mkdirs()

        consoleLogger = ConsoleLogger()
        Timber.plant(consoleLogger)
        fileLogger = FileLogger(logDirectory)
        Timber.plant(fileLogger)
    }

    fun setEnabled(enabled: Boolean) {
        Timber.w("Enabling Logs: $enabled")
        // Production builds leave the console logger's state as it is, so only file logging
        // follows the switch.
        if (!BuildUtils.isProductionVariant()) {
            consoleLogger.enabled = enabled
        }
        fileLogger.enabled = enabled
    }

    fun setMinimumPriority(priority: Int) {
        Timber.w("Setting log minimum priority: $priority")
        consoleLogger.minimumPriority = priority
        fileLogger.minimumPriority = priority
    }
}
