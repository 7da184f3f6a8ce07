/*
 * Holds a device's registration bytes and maps them to the networking Device model. toDevice sends
 * the ID fields through HexUtils and the keys, signature and description through Base64Utils. It
 * converts the fallback key with toECKey and passes descriptionHash unchanged. privateSigningKey
 * is not copied into the Device.
 */
package com.selrofen.registration.model

import com.selrofen.networking.model.Device
import com.selrofen.utils.Base64Utils
import com.selrofen.utils.HexUtils

data class DeviceData(
    val serverCommID: ByteArray,
    val messageProtoID: ByteArray,
    val appID: ByteArray,
    val publicSigningKey: ByteArray,
    val privateSigningKey: ByteArray,
    val signature: ByteArray,
    val refreshKey: ByteArray,
    val initialFallbackKey: ECKeyData,
    val description: ByteArray,
    val descriptionHash: String
) {
    /**
     * Declared in the class body, so every instance reports ANDROID, and the property is left out
     * of the generated equals, hashCode, toString and copy.
     */
    val platformCode: Int = PlatformType.ANDROID.code
    val type: String = PlatformType.ANDROID.type

    enum class PlatformType constructor(val code: Int, val type: String) {
        UNKNOWN(-1, "Unknown"),
        IOS(0, "iOS"),
        ANDROID(1, "Android"),
        MAC(2, "Mac"),
        LINUX(3, "Linux"),
        WINDOWS(4, "Windows");

        /**
         * Scans entries in declaration order and returns the first one whose code matches, else
         * UNKNOWN; for example, 3 gives LINUX and 7 gives UNKNOWN.
         */
        fun getByCode(code: Int): PlatformType {
            for (type in values()) {
                if (type.code == code) {
                    return type
                }
            }

            return PlatformType.UNKNOWN
        }
    }

    fun toDevice(): Device = Device(
        serverCommID = HexUtils.toHexString(serverCommID),
        messageProtoID = HexUtils.toHexString(messageProtoID),
        appID = HexUtils.toHexString(appID),
        publicSigningKey = Base64Utils.toBase64String(publicSigningKey),
        signature = Base64Utils.toBase64String(signature),
        refreshKey = Base64Utils.toBase64String(refreshKey),
        initialFallbackKey = initialFallbackKey.toECKey(),
        deviceDescription = Base64Utils.toBase64String(description),
        deviceDescriptionHash = descriptionHash,
        platform = platformCode,
        type = type
    )
}
