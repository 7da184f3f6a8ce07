package com.selrofen.networking.websockets

/**
 * Base of the notifications SwitchboardConnection raises from switchboard packets.
 */
open class SwitchboardNotification
