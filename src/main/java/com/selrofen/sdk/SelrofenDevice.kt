package com.selrofen.sdk

import com.selrofen.crypto.DeviceInfo

/**
 * This device as the crypto library sees it: a stored random salt, a stable uuid, a readable
 * description, and the device info computed from salt and uuid.
 */
interface SelrofenDevice {
    val salt: ByteArray
    val uuid: String
    val description: String
    val info: DeviceInfo

    /**
     * Writes the salt to storage.
     */
    fun saveSalt()
}
