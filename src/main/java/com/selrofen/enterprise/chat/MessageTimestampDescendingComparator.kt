package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenMessageInterface

/**
 * Orders [SelrofenMessageInterface] instances by their full timestamp, newest first.
 */
object MessageTimestampDescendingComparator : Comparator<SelrofenMessageInterface> {
    /**
     * Second is compared before first to reverse the natural order, so the larger timestamp sorts
     * earlier.
     */
    override fun compare(first: SelrofenMessageInterface, second: SelrofenMessageInterface): Int =
        compareValues(second.fullTimestampMicros(), first.fullTimestampMicros())
}
