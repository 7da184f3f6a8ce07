/*
 * Offers update-check entry points that only write a debug log line, whatever application or
 * identifier is passed.
 */
package com.selrofen.android.updater

import android.app.Application

import timber.log.Timber

object SelrofenUpdater {
    @JvmStatic
    fun registerForUpdates(application: Application, identifier: String?) {
        Timber.d("Ignoring update check")
    }

    @JvmStatic
    fun manuallyCheckForUpdates() {
        Timber.d("Ignoring manual update check")
    }
}
