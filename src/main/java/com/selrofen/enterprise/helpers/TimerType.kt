package com.selrofen.enterprise.helpers

/**
 * Enumeration to determine which type of Timer is being requested
 */
enum class TimerType {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal values.
     */
    TTL, // Time to Live
    BOR, // Burn on Read
}
