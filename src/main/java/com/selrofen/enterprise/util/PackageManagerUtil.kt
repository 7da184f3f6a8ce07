package com.selrofen.enterprise.util

import android.content.Context
import android.content.pm.PackageManager

object PackageManagerUtil {

    /**
     * True on Chrome OS, where Android apps run in the ARC container and report these features.
     */
    @JvmStatic
    fun checkIfRunningOnChromium(context: Context?): Boolean {
        val packageManager = context?.packageManager ?: return false
        return packageManager.hasSystemFeature("org.chromium.arc") ||
                packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }

    /**
     * True when the device has any camera, front or back. A null context counts as no camera.
     */
    @JvmStatic
    fun checkIfCameraExists(context: Context?): Boolean {
        val packageManager = context?.packageManager ?: return false
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
}
