package com.selrofen.calling.media.video

import java.nio.Buffer

/**
 * Plays the video frames of one call participant on its [videoView]. Frames are pushed after the
 * player is configured with their size and angle.
 */
interface IVideoPlayer {

    /**
     * Told when the player's surface becomes visible or goes away, with the user it plays.
     */
    fun interface VideoVisibilityListener {
        fun onVideoPlayerVisible(userID: String, visible: Boolean)
    }

    /**
     * Told of the frame size each time the player is configured.
     */
    fun interface OnFrameChangedListener {
        fun onFrameChanged(width: Int, height: Int)
    }

    var onFrameChangeListener: OnFrameChangedListener?

    val videoView: VideoView

    /**
     * The last received frame; the caller may replace it with a buffer of another size.
     */
    var frame: ByteArray

    val frameWidth: Int

    val frameHeight: Int

    val isPlaying: Boolean

    val isVisible: Boolean

    fun configure(width: Int, height: Int, angle: Int)

    fun push(data: Buffer)

    fun start()

    fun stop()

    fun release()
}
