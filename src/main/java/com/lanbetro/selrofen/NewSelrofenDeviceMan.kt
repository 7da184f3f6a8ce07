/*
 * Holds the account's devices and ID connections in memory as arrays, along with a sync flag.
 * syncActiveDevices replaces all three from the server's device list. The list getters copy the
 * arrays into fresh ArrayLists, and the add and remove methods edit such a copy and then store it
 * back as a new array. Encrypted fields from the server are deciphered with the session's crypto
 * context. On failure they fall back to the received value and report the error.
 */
package com.lanbetro.selrofen

import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.model.DeviceIDConnection
import com.selrofen.networking.model.SelfDevice
import com.selrofen.sdk.SelrofenCryptoExtensions
import com.selrofen.session.Session
import com.selrofen.utils.Base64Utils

import timber.log.Timber

class NewSelrofenDeviceMan(private val session: Session) : SelrofenDeviceManager {
    private var connections: Array<SelrofenIDConnection>? = null
    private var devices: Array<SelrofenDevice>? = null
    private var hasSyncOn = false

    fun syncEnabled(): Boolean {
        return hasSyncOn
    }

    fun setSyncEnabled(isEnabled: Boolean) {
        hasSyncOn = isEnabled
    }

    /**
     * Returns only confirmed connections. Because addConnection and removeConnection start from
     * this list, any edit drops unconfirmed connections from the stored array.
     */
    override val activeIDConnections: ArrayList<SelrofenIDConnection>
        get() {
            val ret = ArrayList<SelrofenIDConnection>()
            connections?.let { connections ->
                for (connection in connections) {
                    if (connection.isConfirmed) {
                        ret.add(connection)
                    }
                }
            }
            return ret
        }

    override fun addConnection(connection: SelrofenIDConnection) {
        Timber.i("Adding new ID Connection with type: %s", connection.type.name)
        Timber.d("New ID Connection address: %s", connection.value)

        val connections = activeIDConnections
        connections.add(connection)

        this.connections = connections.toTypedArray()
    }

    override fun removeConnection(linkID: String) {
        Timber.i("Removing ID Connection")
        Timber.d("Removing connection: %s", linkID)

        val connections = activeIDConnections
        // Removes every connection whose value equals linkID, so duplicates go together. No match
        // stores the same confirmed entries back.
        connections.removeAll { it.value == linkID }

        this.connections = connections.toTypedArray()
    }

    override fun syncActiveDevices(devices: List<SelfDevice>) {
        // An empty list clears the devices but leaves the connections and hasSyncOn as they were.
        if (devices.isEmpty()) {
            this.devices = arrayOf()
            return
        }

        // The first entry is treated as the local device; only its ID connections and sync flag
        // are applied.
        val localDevice = devices[0]
        this.devices = devices.map { convertSelfDevice(it) }.toTypedArray()
        // Replaces all connections, including unconfirmed ones, until the next add or remove
        // filters them.
        connections = localDevice.externalIDConnections.map { convertDeviceIDConnection(it) }.toTypedArray()
        hasSyncOn = localDevice.isSyncEnabled

        Timber.i("Refreshed device manager with ${devices.size} devices and ${connections!!.size} ID connections")
    }

    override val activeDevices: ArrayList<SelrofenDevice>
        get() {
            val ret = ArrayList<SelrofenDevice>()
            devices?.let {
                ret.addAll(it.asList())
            }
            return ret
        }

    override fun removeDevice(device: SelrofenDevice) {
        Timber.i("Removing device %s with appID %s", device.type, device.appID)

        val devices = activeDevices
        // Matches on devID, so every stored device with that ID is removed, not only the passed
        // instance.
        devices.removeAll { it.devID == device.devID }

        this.devices = devices.toTypedArray()
    }

    private fun convertSelfDevice(device: SelfDevice): SelrofenDevice {
        // Falls back to the plain description when the secure one can't be deciphered
        var description = device.description

        // Deciphering runs only when both the plain and the secure description are non-empty.
        // Otherwise the plain value, possibly null, is kept.
        if (!device.description.isNullOrEmpty() && !device.descriptionSecure.isNullOrEmpty()) {
            try {
                val descriptionBytes = Base64Utils.fromBase64(device.descriptionSecure!!)

                // A null result keeps the plain description. An exception is reported and also
                // keeps it.
                val decodedDescptBy = SelrofenCryptoExtensions.decipherRemote(session.cryptoContext, descriptionBytes)
                if (decodedDescptBy != null) {
                    description = decodedDescptBy.decodeToString()
                }
            } catch (e: Exception) {
                SelrofenBugReporter.report(e)
            }
        }

        return SelrofenDevice(device.appID, device.deviceID, device.platform, description, device.isSuspended, device.lastLoginTime)
    }

    private fun convertDeviceIDConnection(idConnection: DeviceIDConnection): SelrofenIDConnection {
        // Falls back to the encrypted ID when it can't be deciphered
        var encryptedID = idConnection.encryptedID

        try {
            // No emptiness check precedes this. A null encryptedID throws at the !! operator, the
            // exception is reported, and null becomes the connection's value.
            val encryptedIDBytes = Base64Utils.fromBase64(idConnection.encryptedID!!)

            val decodedEncryptedIDBytes = SelrofenCryptoExtensions.decipherRemote(session.cryptoContext, encryptedIDBytes)
            if (decodedEncryptedIDBytes != null) {
                encryptedID = decodedEncryptedIDBytes.decodeToString()
            }
        } catch (e: Exception) {
            SelrofenBugReporter.report(e)
        }

        // The value is the deciphered text when deciphering succeeds, otherwise the Base64 string
        // as received.
        return SelrofenIDConnection(idConnection.type, encryptedID, idConnection.isActive)
    }
}
