/*
 * Connects a video source to a video player. Frames arrive as NV21 bytes and are converted to RGB
 * pixels, cropped to 360x360 when square cropping is on and mirrored when the source requires it.
 * The pixels are then wrapped and pushed to the player. onVideoChanged must run before frames
 * arrive: it records the source size and angle, sizes the pixel buffers and configures the player,
 * and onFrameAvailable relies on that state. Rotation changes, size changes, init errors and the
 * raw frames are forwarded to the Callback.
 */
package com.selrofen.calling.media.video

import android.content.Context
import com.selrofen.calling.YUVUtil
import com.selrofen.calling.TAG
import com.selrofen.calling.media.MediaStreamer
import com.selrofen.calling.suppress
import java.nio.IntBuffer
import timber.log.Timber

/**
 * This class pairs a video source and a video player, converts received data to RGB and pushes it to the player.
 */
internal class VideoStreamer(
        context: Context,
        private val source: VideoSource,
        val videoPlayer: IVideoPlayer,
        private val callback: Callback,
        private val useSquareCroppedVideo: Boolean) : MediaStreamer, VideoSource.Callback {

    interface Callback {
        fun onVideoSourceInitError(ex: Exception)
        fun onVideoSizeChanged(width: Int, height: Int)
        fun onVideoRotated(angle: Int)
        fun onVideoFrameAvailable(frame: ByteArray)
    }

    private var lastSeenWidth = 0
    private var lastSeenHeight = 0
    /**
     * Null until the first onVideoChanged call, so the first call always reports a rotation.
     */
    private var lastSeenAngle: Int? = null
    private var croppedRGBData = IntArray(0)
    /**
     * Holds the mirrored output and always has the same size as croppedRGBData.
     */
    private var croppedMirroredRGBData = IntArray(croppedRGBData.size)

    init {
        Timber.i("Initializing ${TAG} with ${source.TAG} and ${videoPlayer.TAG}")
    }

    override fun start() {
        Timber.i("Starting ${TAG}")
        source.start(this)
        videoPlayer.start()
    }

    override fun stop() {
        Timber.i("Stopping ${TAG}")
        source.stop()
        videoPlayer.stop()
    }

    override fun release() {
        Timber.i("Releasing ${TAG}")
        // The source is stopped before it is released, and the player is released last.
        suppress { source.stop() }
        suppress { source.release() }
        suppress { videoPlayer.release() }
    }

    override fun isPlaying(): Boolean { return source.isStarted }

    override fun canSwitchSources(): Boolean = source.hasMultipleSources()

    override fun switchSources() {
        source.switchSource()
    }

    override fun onVideoSourceInitError(ex: Exception) {
        callback.onVideoSourceInitError(ex)
    }

    override fun onVideoChanged(width: Int, height: Int, angle: Int) {
        if (lastSeenAngle == null || lastSeenAngle != angle) {
            Timber.i("${TAG} Camera rotation changed from $lastSeenAngle to $angle")
            callback.onVideoRotated(angle)
        }
        // Width and height start at 0, so the first real resolution is always reported.
        if (lastSeenWidth != width || lastSeenHeight != height) {
            Timber.i("${TAG} Camera resolution changed to ${width}x$height")
            callback.onVideoSizeChanged(width, height)
        }
        lastSeenWidth = width
        lastSeenHeight = height
        lastSeenAngle = angle
        // Both buffers are reallocated on every call, even when nothing changed. A 640x480 source
        // gives 307200 ints uncropped, or 129600 when cropped to 360x360.
        croppedRGBData = if (useSquareCroppedVideo) {
            IntArray(DEFAULT_CROP_WIDTH * DEFAULT_CROP_HEIGHT)
        } else {
            IntArray(width * height)
        }

        croppedMirroredRGBData = IntArray(croppedRGBData.size)
        // Send the cropped dimensions data instead of the actual one if cropping is enabled.
        val (outputWidth, outputHeight) = if (useSquareCroppedVideo) {
            DEFAULT_CROP_WIDTH to DEFAULT_CROP_HEIGHT
        } else {
            lastSeenWidth to lastSeenHeight
        }

        Timber.i("${TAG} Reconfiguring video player to ${outputWidth}x$outputHeight@${source.originalAngle}")
        // The player receives source.originalAngle, not the angle passed to this method.
        videoPlayer.configure(outputWidth, outputHeight, source.originalAngle)
    }

    override fun onFrameAvailable(frame: ByteArray) {
        val (outputWidth, outputHeight) = if (useSquareCroppedVideo) {
            DEFAULT_CROP_WIDTH to DEFAULT_CROP_HEIGHT
        } else {
            lastSeenWidth to lastSeenHeight
        }

        // The NV21 frame is read at the last seen source size and written at the output size into
        // both buffers. Before any onVideoChanged call, both buffers are empty.
        YUVUtil.convertNV21ToRGB(frame, lastSeenWidth, lastSeenHeight, outputWidth, outputHeight, croppedRGBData, croppedMirroredRGBData, source.requiresMirroring)

        val videoFrame = if (source.requiresMirroring) croppedMirroredRGBData else croppedRGBData
        videoPlayer.push(IntBuffer.wrap(videoFrame))
        // The callback receives the original NV21 bytes, not the converted RGB pixels.
        callback.onVideoFrameAvailable(frame)
    }

    companion object {
        private const val DEFAULT_CROP_WIDTH = 360
        private const val DEFAULT_CROP_HEIGHT = 360
    }

}
