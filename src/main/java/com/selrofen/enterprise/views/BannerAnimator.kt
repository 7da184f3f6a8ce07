package com.selrofen.enterprise.views

/**
 * A banner style whose content changes over time. The [Banner] runs through the frame indices 0
 * to [totalFrames] every [totalDuration] milliseconds, passes each to [setCurrentFrameIndex] and
 * then redraws the title and message.
 */
interface BannerAnimator {
    val totalFrames: Int

    val totalDuration: Long

    fun setCurrentFrameIndex(index: Int)
}
