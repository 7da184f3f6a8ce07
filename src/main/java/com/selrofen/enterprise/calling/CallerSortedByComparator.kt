package com.selrofen.enterprise.calling

/**
 * Puts callers whose video is showing (not muted, a frame received) before the others. The sort
 * is stable, so callers of the same kind keep the order they had.
 */
class CallerSortedByComparator : Comparator<Caller> {
    override fun compare(first: Caller, second: Caller): Int {
        val firstHasVideo = !first.isVideoMuted && first.hasVideoFrame
        val secondHasVideo = !second.isVideoMuted && second.hasVideoFrame
        return when {
            firstHasVideo == secondHasVideo -> 0
            firstHasVideo -> -1
            else -> 1
        }
    }
}
