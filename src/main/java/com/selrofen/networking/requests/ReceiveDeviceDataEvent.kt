package com.selrofen.networking.requests

/**
 * Base of the events a new device receives while another device pushes its data to it.
 */
open class ReceiveDeviceDataEvent
