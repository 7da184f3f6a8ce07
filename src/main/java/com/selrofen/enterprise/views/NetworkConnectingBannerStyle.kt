/*
 * An animated slim banner. The Banner feeds frame indices to setCurrentFrameIndex, and the title
 * adds one dot per frame, restarting every cycle.
 */
package com.selrofen.enterprise.views

import android.content.Context
import com.selrofen.enterprise.R

/**
 * "Connecting" with dots that count up while the app reconnects to the network.
 */
class NetworkConnectingBannerStyle(private val context: Context) : BannerStyle.Slim(), BannerAnimator {

    private var frameIndex = 0

    /**
     * Dots = frameIndex % 4, so indices 0 to 4 give 0, 1, 2, 3, then 0 dots.
     */
    override val title: String
        get() = context.getString(R.string.header_connecting_banner) + ".".repeat(frameIndex % DOT_FRAMES)

    override fun centerTitle(): Boolean = true

    override val totalFrames: Int
        get() = DOT_FRAMES

    /**
     * 4 × 400 ms = 1600 ms per cycle, so each dot shows for about 400 ms.
     */
    override val totalDuration: Long
        get() = DOT_FRAMES * FRAME_DURATION_MS

    override fun setCurrentFrameIndex(index: Int) {
        frameIndex = index
    }

    companion object {
        private const val DOT_FRAMES = 4
        private const val FRAME_DURATION_MS = 400L
    }
}
