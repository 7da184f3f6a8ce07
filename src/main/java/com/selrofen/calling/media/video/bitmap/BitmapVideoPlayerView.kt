/*
 * Shows raw video frames on a TextureView: each frame is converted to RGB, copied into a reused
 * bitmap and drawn scaled to fill the view. setCurrentFrame drives the path: it takes the mask
 * size from the first frame if none is set, convertFrameIntoRGB returns a buffer sized to the
 * mask, getOrCreateBitmap fills the cached bitmap, and the bitmap is drawn on a locked canvas.
 * Rotation changes are posted to the main looper and animated once the view has a size. Surface
 * texture callbacks are passed on to the registered listeners.
 */
package com.selrofen.calling.media.video.bitmap

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.ViewGroup
import com.selrofen.calling.YUVUtil
import com.selrofen.calling.media.video.IVideoPlayerView
import com.selrofen.calling.media.video.VideoFrameType
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer
import timber.log.Timber

class BitmapVideoPlayerView(context: Context, videoType: VideoFrameType) :
    TextureView(context),
    TextureView.SurfaceTextureListener,
    IVideoPlayerView {
    private var animator: ObjectAnimator? = null
    /**
     * Pending rotation job, kept so that a newer setAngle can remove it before it runs and only
     * the latest angle is applied.
     */
    private var currentTask: Runnable? = null
    /**
     * Cached frame bitmap, reused while the mask size stays the same and recycled when it changes.
     */
    private var lastFrameBitmap: Bitmap? = null
    private var taskHandler = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<SurfaceTextureListener>()

    private var frameType = videoType
    private var frameMatrix = Matrix()
    /**
     * A value of -1 means unset, which makes setCurrentFrame adopt the incoming frame's size.
     */
    private var maskWidth = -1
    private var maskHeight = -1

    override var mirrorOutput = false
    /**
     * Both arrays are reallocated in convertFrameIntoRGB whenever the mask's pixel count changes.
     */
    private var cropRGBBuffer = IntArray(0)
    private var mirrorBuffer = IntArray(0)

    override fun start() {
        // Frames are drawn as they come in through setCurrentFrame
    }

    override fun stop() {
        // Nothing to stop
    }

    init {
        // Registers itself so that surface events reach the forwarding callbacks at the end of the
        // class.
        surfaceTextureListener = this
    }

    override fun attach(parent: ViewGroup) {
        if (this.parent == parent) return
        (this.parent as? ViewGroup)?.removeView(this)
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun detach(parent: ViewGroup) {
        if (this.parent != parent) return
        parent.removeView(this)
    }

    override fun addTextureListener(listener: SurfaceTextureListener) {
        if (!listeners.contains(listener)) listeners += listener
    }

    override fun removeTextureListener(listener: SurfaceTextureListener) {
        listeners.remove(listener)
    }

    override fun setAngle(angle: Float) {
        // Compares with the current rotation property, which during an animation holds the
        // in-between value.
        if (rotation != angle) rotateAngle(angle)
    }

    private fun cancelAnimatedRotation() {
        // Only a running animator is cancelled and stripped of its listeners.
        animator?.takeIf { it.isRunning }?.let {
            it.cancel()
            it.removeAllListeners()
        }
    }

    private fun animateRotation(targetAngle: Float) {
        cancelAnimatedRotation()
        // The property name resolves to setRotation, animating from the current rotation to the
        // target over 150 ms.
        animator = ObjectAnimator.ofFloat(this, "Rotation", targetAngle).apply {
            duration = 150L
            start()
        }
    }

    private fun rotateAngle(targetAngle: Float) {
        cancelAnimatedRotation()
        currentTask?.let { taskHandler.removeCallbacks(it) }
        currentTask = Runnable {
            // Only when both sizes are still zero is the angle applied directly, without
            // animation.
            if (width > 0 || height > 0) {
                animateRotation(targetAngle)
            } else {
                rotation = targetAngle
            }
            currentTask = null
        }
        taskHandler.post(currentTask!!)
    }

    override fun setMask(width: Int, height: Int) {
        maskWidth = width
        maskHeight = height
    }

    private fun getOrCreateBitmap(frame: Buffer, frameWidth: Int, frameHeight: Int): Bitmap {
        // Shift that turns the buffer's element count into its size in bytes
        val elementShift = when (frame) {
            is ByteBuffer -> 0
            is ShortBuffer -> 1 // RGB565
            is IntBuffer -> 2 // ARGB_8888
            else -> 0
        }
        // Keeps the cached bitmap only if its size matches; otherwise it is recycled and replaced.
        val bitmap = lastFrameBitmap?.let { lastBitmap ->
            if (lastBitmap.width == frameWidth && lastBitmap.height == frameHeight) lastBitmap else null
        } ?: run {
            lastFrameBitmap?.recycle()
            lastFrameBitmap = null
            Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        }

        // Only copy the buffer into the bitmap when its byte size matches exactly
        val canInsertBuffer = (frame.limit() shl elementShift) == bitmap.byteCount
        if (canInsertBuffer) {
            // If the sizes differ, the bitmap keeps whatever pixels it held before.
            bitmap.copyPixelsFromBuffer(frame)
        }
        lastFrameBitmap = bitmap
        return bitmap
    }

    private fun convertFrameIntoRGB(frame: ByteArray, frameWidth: Int, frameHeight: Int, targetWidth: Int, targetHeight: Int): Buffer {
        return when (frameType) {
            // RGB32 bytes are wrapped without copying and use an element shift of 0.
            VideoFrameType.RGB32 -> ByteBuffer.wrap(frame)
            VideoFrameType.NV21 -> {
                // Buffers are sized to the cropped target, reallocated only when it changes
                if (cropRGBBuffer.size != targetWidth * targetHeight) {
                    Timber.d("New RGB crop buffer made for size ${targetWidth}x$targetHeight")
                    cropRGBBuffer = IntArray(targetWidth * targetHeight)
                    mirrorBuffer = IntArray(targetWidth * targetHeight)
                }

                YUVUtil.convertNV21ToRGB(frame, frameWidth, frameHeight, targetWidth, targetHeight, cropRGBBuffer, mirrorBuffer, mirrorOutput)
                // Uses the mirrored array when mirroring is on.
                val buf = if (mirrorOutput) mirrorBuffer else cropRGBBuffer
                IntBuffer.wrap(buf)
            }
            else -> throw IllegalArgumentException("Unable to process YUV420 frames")
        }
    }

    override fun setCurrentFrame(frame: ByteArray, frameWidth: Int, frameHeight: Int) {
        if (maskWidth == -1 || maskHeight == -1) {
            Timber.d("Auto detecting mask size: ${frameWidth}x$frameHeight")
            setMask(frameWidth, frameHeight)
        }

        // Frame needs converted into RGB data
        val buffer = convertFrameIntoRGB(frame, frameWidth, frameHeight, maskWidth, maskHeight)
        // Bitmap and buffer are both sized to the mask, not to the source frame.
        val bitmap = getOrCreateBitmap(buffer, maskWidth, maskHeight)
        var canvas: Canvas? = null
        try {
            // lockCanvas returns null when no surface is available, and then nothing is drawn.
            canvas = lockCanvas()
            canvas?.also { lockedCanvas ->
                synchronized(this) {
                    frameMatrix.reset()
                    // Stretches the mask to fill the view; for example, a 1080-wide view with a
                    // 540-wide mask gives dx = 2.0.
                    val dx = width.toFloat() / maskWidth
                    val dy = height.toFloat() / maskHeight
                    frameMatrix.postScale(dx, dy, 0f, 0f)
                    lockedCanvas.drawBitmap(bitmap, frameMatrix, null)
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex)
            // Unlocks on failure so that the surface is not left locked.
            canvas?.let { unlockCanvasAndPost(it) }
            return
        }
        canvas?.let { unlockCanvasAndPost(it) }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        listeners.forEach { it.onSurfaceTextureSizeChanged(surface, width, height) }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        listeners.forEach { it.onSurfaceTextureUpdated(surface) }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        listeners.forEach { it.onSurfaceTextureDestroyed(surface) }
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        listeners.forEach { it.onSurfaceTextureAvailable(surface, width, height) }
    }
}
