package com.selrofen.enterprise.util

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.TypedValue

import androidx.biometric.BiometricManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.crypto.fingerprint.FingerprintManager
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.util.generateDecryptedFileName
import com.selrofen.util.getDecryptedFileDirectory

import java.io.File

/**
 * Only BaseActivity and BaseFragment are handled; a fragment with no activity, or any other
 * context, gives null.
 */
fun Context.getFragmentManager(): FragmentManager? {
    return when (this) {
        is BaseActivity -> this.supportFragmentManager
        is BaseFragment -> this.activity?.supportFragmentManager
        else -> null
    }
}

fun Context.toDp(px: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        px.toFloat(),
        resources.displayMetrics
    ).toInt()
}

/**
 * Convenience method for getting the decrypted version of a file.
 */
fun Context.getDecryptedFile(metaData: AttachmentMetaData): File {
    // The file sits in the decrypted-file directory, named from the guid, name and MIME type.
    return File(getDecryptedFileDirectory(), generateDecryptedFileName(metaData.guid, metaData.name, metaData.mimeType))
}

/**
 * Whether this device supports fingerprint unlock
 */
fun Context.canUseFingerprint() = FingerprintManager.isSupported(this)

/**
 * Convenience method for checking if the specified permission has been granted to the app
 */
fun Context.hasPermission(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Whether this device supports unlocking Selrofen using the BiometricPrompt API
 */
@TargetApi(Build.VERSION_CODES.M)
fun Context.canUseBiometricPrompt(): Boolean {
    // Below API 23 biometric unlock is never offered.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return false
    }

    val biometricManager = BiometricManager.from(this)
    // Only BIOMETRIC_SUCCESS counts, so missing hardware and no enrolled biometrics both give
    // false.
    return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
}

/**
 * Whether this device supports unlocking Selrofen using the system lock screen
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun Context.canUseSystemLockScreen() : Boolean {
    // Production builds never offer this, whatever the device's lock settings.
    if (BuildUtils.isProductionVariant()) {
        return false // Feature should only be available to alpha/beta builds
    }

    val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // Without a secure lock screen (PIN, pattern or password) there is no credential to confirm.
    if (!keyguardManager.isKeyguardSecure) return false
    val intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.app_name), getString(R.string.authentication_message))
    // A null intent means the system cannot show the credential prompt.
    return intent != null
}

/**
 * Returns whether or not this device and OS support picture-in-picture mode
 */
fun Context.canUsePictureInPicture(): Boolean {
    // Both Android O and the device feature are required, and the SDK check runs first.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
}

/**
 * Retrieves a color resource from the specified theme attribute
 */
fun Context.colorForAttribute(attrRes: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attrRes, typedValue, true)
    return typedValue.resourceId
}

/**
 * Gets whichever [SharedPreferences] instance is requested by the [name]. By default
 * the default shared preferences will be retrieved.
 */
fun Context.sharedPreferences(
    name: String? = null
): SharedPreferences {
    // Null and empty names both select the default preferences file.
    return if (name.isNullOrEmpty()) {
        SharedPreferencesHelper.getDefaultSharedPreferences(this)
    } else {
        SharedPreferencesHelper.getSharedPreferences(this, name)
    }
}

/**
 * The context helpers above in the static form, `ContextUtils.toDp(context, 8)`.
 */
object ContextUtils {

    @JvmStatic
    fun getFragmentManager(context: Context?): FragmentManager? = context?.getFragmentManager()

    @JvmStatic
    fun toDp(context: Context?, px: Int): Int = context!!.toDp(px)

    @JvmStatic
    fun getDecryptedFile(context: Context?, metaData: AttachmentMetaData): File = context!!.getDecryptedFile(metaData)

    @JvmStatic
    fun canUseFingerprint(context: Context?): Boolean = context?.canUseFingerprint() ?: false

    @JvmStatic
    fun hasPermission(context: Context?, permission: String): Boolean = context?.hasPermission(permission) ?: false

    @JvmStatic
    fun canUseBiometricPrompt(context: Context?): Boolean = context?.canUseBiometricPrompt() ?: false

    @JvmStatic
    fun canUseSystemLockScreen(context: Context?): Boolean = context?.canUseSystemLockScreen() ?: false

    @JvmStatic
    fun canUsePictureInPicture(context: Context?): Boolean = context?.canUsePictureInPicture() ?: false

    @JvmStatic
    fun colorForAttribute(context: Context?, attrRes: Int): Int = context!!.colorForAttribute(attrRes)
}
