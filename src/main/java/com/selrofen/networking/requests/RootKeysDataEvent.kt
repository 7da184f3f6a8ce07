package com.selrofen.networking.requests

/**
 * A receive data event for root keys
 */
data class RootKeysDataEvent(val rootKeys: ByteArray, val hasContentBackup: Boolean) : ReceiveDeviceDataEvent()
