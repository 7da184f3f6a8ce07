package com.selrofen.enterprise.settings.mgmt

import com.lanbetro.selrofen.SelrofenDevice

/**
 * Receives the suspend button taps of the device list. The current install has no button.
 */
interface SelrofenDeviceClickListener {
    fun onSuspendDeviceClicked(device: SelrofenDevice)
}
