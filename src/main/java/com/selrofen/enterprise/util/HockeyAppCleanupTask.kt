/*
 * Broadcast receiver that deletes APK files left in the app's external storage after the device
 * boots, but only in non-production builds. Other broadcast actions are only logged, and
 * production builds ignore every broadcast.
 */
package com.selrofen.enterprise.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrofen.enterprise.util.BuildUtils.isProductionVariant

import timber.log.Timber

class HockeyAppCleanupTask : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (isProductionVariant()) {
            return
        }

        Timber.d("Received broadcast: ${intent.action}")
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            cleanupDownloadedAPKs(context.applicationContext)
        }
    }

    private fun cleanupDownloadedAPKs(context: Context) {
        Timber.d("Cleaning up leftover apk files")
        // These storage arrays can hold null entries for volumes that are not available, hence
        // filterNotNull before flattening.
        listOf(
                context.getExternalFilesDirs(null).filterNotNull(),
                context.externalCacheDirs.filterNotNull(),
                context.externalMediaDirs.filterNotNull()
        )
                .flatten()
                .forEach { searchDir ->
                    Timber.d("Scanning ${searchDir.absoluteFile} for cached APKs")
                    // walkTopDown also descends into subdirectories, and the extension match
                    // ignores case, so both "apk" and "APK" files are deleted.
                    searchDir
                            .walkTopDown()
                            .filter { it.extension.equals("apk", ignoreCase = true) }
                            .forEach {
                                Timber.w("Deleting cached APK: ${it.absolutePath}")
                                it.delete()
                            }
                }
    }

}
