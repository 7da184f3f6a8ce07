package com.selrofen.calling.media.video

/**
 * A source of NV21 video frames (a camera). Once started it reports its frame size and angle, then
 * each frame, to the callback.
 */
interface VideoSource {

    interface Callback {
        fun onVideoSourceInitError(ex: Exception)
        fun onVideoChanged(width: Int, height: Int, angle: Int)
        fun onFrameAvailable(frame: ByteArray)
    }

    /**
     * The angle the source's frames are captured at.
     */
    val originalAngle: Int

    /**
     * True when frames must be mirrored to be shown as seen (a front camera).
     */
    val requiresMirroring: Boolean

    val isStarted: Boolean

    fun hasMultipleSources(): Boolean

    fun start(callback: Callback)

    fun switchSource()

    fun stop()

    fun release()
}
