/*
 * Contract for pushing device data to a new device key, reporting one Boolean.
 */
package com.selrofen.networking.requests

import io.reactivex.rxjava3.core.Single

interface PushNewDeviceService {
    fun pushNewDeviceData(newDeviceKey: String, supportsContentSync: Boolean, syncMessages: Boolean): Single<Boolean>
}
