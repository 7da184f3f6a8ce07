/*
 * Five presence states, from ONLINE through three idle levels to OFFLINE.
 */
package com.selrofen.status

enum class UserPresence {
    ONLINE, IDLE_15, IDLE_30, IDLE_45, OFFLINE
}
