/*
 * Gives this install a stable device identity: a 64-byte random salt kept in the app-private file
 * "ds.wic", a name-based UUID taken from the Android ID, a readable description, and a DeviceInfo
 * computed from the salt and UUID. Every property is lazy, so the salt file is read or created
 * only when salt is first accessed. saveSalt writes the current salt back to the file.
 */
package com.selrofen.sdk

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.selrofen.crypto.DeviceInfo
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.UUID

class SelrofenSDKDevice(val context: Context) : SelrofenDevice {
    init {
        Timber.i("Initializing SelrofenDevice")
    }

    private fun generateNewDeviceSalt(): ByteArray {
        // The value is new on every call, so it must be saved to stay the same across runs.
        val deviceSalt = ByteArray(64)
        SecureRandom().nextBytes(deviceSalt)
        return deviceSalt
    }

    private fun retrieveExistingDeviceSalt(context: Context): ByteArray {
        val baos = ByteArrayOutputStream()
        // If the file is missing, nothing is copied and an empty array comes back.
        baos.use { stream ->
            if (File(context.filesDir, "ds.wic").exists())
                context.openFileInput("ds.wic").use { input -> input.copyTo(stream) }
        }
        return baos.toByteArray()
    }

    override fun saveSalt() {
        saveDeviceSalt(context, salt)
    }

    override val salt: ByteArray by lazy {
        var deviceSalt = retrieveExistingDeviceSalt(context)
        // An empty result means there is no stored salt, so a new one is made and saved at once,
        // and later runs read back the same bytes.
        if (deviceSalt.isEmpty()) {
            deviceSalt = generateNewDeviceSalt()
            saveDeviceSalt(context, deviceSalt)
        }
        deviceSalt
    }

    private fun saveDeviceSalt(context: Context, salt: ByteArray) {
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        context.openFileOutput("ds.wic", Context.MODE_PRIVATE).use { it.write(salt) }
    }

    override val uuid: String by lazy {
        generateDeviceUUID(context)
    }

    override val description: String by lazy {
        generateDeviceDescription(context)
    }

    override val info: DeviceInfo by lazy {
        // Reading info first initializes salt, then uuid.
        DeviceInfo.compute(salt, uuid.toByteArray())
    }

    private fun generateDeviceUUID(context: Context): String {
        var deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // some devices all report this same Android ID, fall back to the telephony device ID
        if (deviceId == "9774d56d682e549c") {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            deviceId = tm.deviceId
        }
        // nameUUIDFromBytes is deterministic, so the same device ID always yields the same UUID
        // string.
        return UUID.nameUUIDFromBytes(deviceId.toByteArray()).toString()
    }

    private fun generateDeviceDescription(context: Context): String {
        val deviceDesc = Settings.System.getString(context.contentResolver, "device_name")
        val manufacturer = Build.MANUFACTURER.capitalize()
        val model = Build.MODEL
        val defaultDesc = manufacturer + " - " + model.capitalize()
        // The user-set device_name wins; otherwise manufacturer "acme" and model "x1" give "Acme -
        // X1".
        return if (deviceDesc.isNullOrEmpty()) defaultDesc else deviceDesc
    }
}
