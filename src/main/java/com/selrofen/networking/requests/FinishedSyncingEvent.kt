package com.selrofen.networking.requests

/**
 * The pushing device has sent all of its data.
 */
class FinishedSyncingEvent : ReceiveDeviceDataEvent()
