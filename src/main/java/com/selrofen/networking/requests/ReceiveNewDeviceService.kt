/*
 * Contract for receiving device data as a stream of events and for applying a pending backup,
 * reported as a DeviceBackupResult.
 */
package com.selrofen.networking.requests

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

interface ReceiveNewDeviceService {
    fun receiveNewDeviceData(username: String, transactionID: String, supportsContentSync: Boolean): Flowable<ReceiveDeviceDataEvent>
    fun applyPendingDeviceBackup(): Single<DeviceBackupResult>
}
