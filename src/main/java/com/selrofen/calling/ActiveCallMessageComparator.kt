/*
 * Orders call messages by their full microsecond timestamp, oldest first, so a sorted list ends
 * with the newest message.
 */
package com.selrofen.calling

import com.lanbetro.interfaces.SelrofenMessageInterface

import kotlin.comparisons.compareValues

class ActiveCallMessageComparator<T> : Comparator<SelrofenMessageInterface> {
    override fun compare(o1: SelrofenMessageInterface, o2: SelrofenMessageInterface): Int {
        return compareValues(o1.fullTimestampMicros(), o2.fullTimestampMicros())
    }
}
