package com.selrofen.enterprise.util.helpers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Runtime permission checks and requests. The permission groups are the sets a feature needs.
 */
object PermissionManager {

    private const val PREFS_NAME = "permission_requests"
    private const val PREF_REQUESTED_PREFIX = "permissionRequested_"
    private const val DEFAULT_REQUEST_CODE = 0

    @JvmField
    val TAKE_PICTURE = arrayOf(Manifest.permission.CAMERA)

    @JvmField
    val RECORD_VIDEO = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    @JvmField
    val RECORD_AUDIO = arrayOf(Manifest.permission.RECORD_AUDIO)

    @JvmField
    val READ_FILES = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * True when every given permission is granted. A null context has none.
     */
    @JvmStatic
    fun hasPermission(context: Context?, vararg permissions: String): Boolean {
        if (context == null) {
            return false
        }
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * True when the permission was asked for before, is still denied and the system no longer
     * shows the request ("don't ask again"), so only the app settings can grant it.
     */
    @JvmStatic
    fun isPermanentlyDeclined(activity: Activity?, permission: String): Boolean {
        if (activity == null || hasPermission(activity, permission)) {
            return false
        }
        return wasRequested(activity, permission) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
    }

    @JvmStatic
    fun requestPermissions(fragment: Fragment, requestCode: Int, vararg permissions: String) {
        fragment.context?.let { markRequested(it, permissions) }
        fragment.requestPermissions(arrayOf(*permissions), requestCode)
    }

    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, vararg permissions: String) {
        markRequested(activity, permissions)
        ActivityCompat.requestPermissions(activity, arrayOf(*permissions), requestCode)
    }

    @JvmStatic
    @JvmName("requestPermissionArray")
    fun requestPermissions(activity: Activity, requestCode: Int, permissions: Array<String>) {
        requestPermissions(activity, requestCode, *permissions)
    }

    /**
     * Requests with a request code of 0, for callers that do not wait for the result.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, vararg permissions: String) {
        requestPermissions(activity, DEFAULT_REQUEST_CODE, *permissions)
    }

    private fun markRequested(context: Context, permissions: Array<out String>) {
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        permissions.forEach { editor.putBoolean(PREF_REQUESTED_PREFIX + it, true) }
        editor.apply()
    }

    private fun wasRequested(context: Context, permission: String): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREF_REQUESTED_PREFIX + permission, false)
}
