package com.selrofen.networking.requests

/**
 * Event for indicating that the device data is now ready.
 *
 * @property localKeyData Local key data.
 *
 */
data class ConnectedEvent(
    val localKeyData: ByteArray
) : ReceiveDeviceDataEvent()
