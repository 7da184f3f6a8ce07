package com.lanbetro.selrofen

import com.selrofen.networking.model.SelfDevice

/**
 * Holds the account's devices and external ID connections (email, phone) as last reported by the
 * server.
 */
interface SelrofenDeviceManager {
    /** The confirmed ID connections, as a new list. */
    val activeIDConnections: ArrayList<SelrofenIDConnection>

    fun addConnection(connection: SelrofenIDConnection)

    fun removeConnection(linkID: String)

    /** Replaces the devices (and connections) with the server's list; the first entry is this device. */
    fun syncActiveDevices(devices: List<SelfDevice>)

    /** The known devices, as a new list. */
    val activeDevices: ArrayList<SelrofenDevice>

    fun removeDevice(device: SelrofenDevice)
}
