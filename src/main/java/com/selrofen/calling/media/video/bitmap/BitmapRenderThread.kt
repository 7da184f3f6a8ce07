/*
 * Draws raw pixel buffers into a VideoView's TextureView on its own thread. Producers call
 * setFrameData and pushFrame; run() repeatedly takes the latest pushed buffer, copies it into an
 * ARGB_8888 bitmap and draws it through a matrix that centres, rotates and scales it to the
 * texture. The SurfaceTextureListener callbacks keep the texture size that gates drawing, and on
 * teardown they wait on frameLock so no frame is mid-draw. An RxJava interval refreshes the FPS
 * label on the main thread, and release() ends the loop once its current pass finishes.
 */
package com.selrofen.calling.media.video.bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.selrofen.calling.TAG
import com.selrofen.calling.media.video.VideoView
import com.selrofen.calling.suppress
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import timber.log.Timber

class BitmapRenderThread(
    private val userID: String,
    private val videoView: VideoView,
    private val backgroundColor: Int,
    fps: Long = 15L
) : Thread(), TextureView.SurfaceTextureListener {

    /**
     * Per-frame time budget in ms, from integer division; at the default 15 it is 66, so a frame
     * that takes 20 ms to process is followed by a 46 ms sleep.
     */
    private val fpsDelay = 1000 / fps
    /**
     * Held for the whole of processVideoFrame; onSurfaceTextureDestroyed takes it only to wait for
     * a frame being drawn.
     */
    private val frameLock = Any()
    private val frameMatrix = Matrix()

    /**
     * Zero until the surface is available and -1 after it is destroyed; isVisible() treats both as
     * hidden, which stops drawing.
     */
    private var textureWidth = 0
    private var textureHeight = 0

    /**
     * Written by setFrameData, or auto-set in processVideoFrame, and read on the render thread.
     */
    @Volatile
    var frameWidth = 0
        private set

    @Volatile
    var frameHeight = 0
        private set

    @Volatile
    var frameAngle = 0
        private set

    private var startTime = 0L
    /**
     * Counts frames handed to pushFrame, not frames drawn, so the FPS shown is the incoming rate;
     * it is reset whenever the surface appears or goes away.
     */
    private var frameCount = 0L

    private var fpsDisposable: Disposable? = null
    private var frameBitmap: Bitmap? = null

    /**
     * pushFrame replaces nextFrame, and each loop pass copies it into currentFrame, so of the
     * frames pushed between passes only the latest is drawn; the same buffer is drawn again while
     * nothing new arrives.
     */
    private var currentFrame: Buffer? = null
    private var nextFrame: Buffer? = null

    @Volatile
    private var running = true

    @Volatile
    private var paused = false

    override fun run() {
        Timber.i("$TAG/$userID Starting render thread")
        while (running) {
            currentFrame = nextFrame

            // pausing or there is no frame yet, do not waste calculations on rendering
            if (paused || !isVisible() || currentFrame == null) {
                // Idle poll of about 16 ms (1000 / 60 in integer math) until a frame and a sized
                // surface exist.
                suppress { sleep(1000 / 60L) }
                continue
            }
            // TODO change to requestAnimationFrame()
            // process and render frame at specific fps
            val processStartTime = System.currentTimeMillis()

            synchronized(frameLock) {
                processVideoFrame(currentFrame!!)
            }

            val processEndTime = System.currentTimeMillis()
            val delta = processEndTime - processStartTime

            suppress {
                // Sleeps only the rest of the budget; if processing overran it, the next pass
                // starts at once.
                val sleepTimeout: Long = fpsDelay - delta
                if (sleepTimeout > 0L) sleep(sleepTimeout)
            }
        }
        Timber.i("$TAG/$userID Finished render thread")
    }

    /**
     * Resetting the count and start time makes the average FPS cover this surface's lifetime only.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        textureWidth = width
        textureHeight = height
        frameCount = 0L
        startTime = System.currentTimeMillis()

        if (videoView.showFPS) {
            videoView.updateFPS(0f, frameCount)
            // emit only every half a second
            fpsDisposable = Observable.interval(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { Timber.i("$TAG/$userID FPS Subscription started") }
                .doOnNext { true }
                .doOnTerminate { Timber.i("$TAG/$userID FPS Subscription terminated") }
                .doOnComplete { Timber.i("$TAG/$userID FPS Subscription completed") }
                .doOnDispose { Timber.i("$TAG/$userID FPS Subscription disposed") }
                .doOnError {
                    Timber.e("$TAG/$userID FPS Subscription error ${it.message}")
                    Timber.e(it)
                }
                .filter { nextFrame != null && isVisible() }
                .subscribe({ updateFPS() }) { Timber.e(it) }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Timber.i("$TAG/$userID surface changed to ${width}x$height")
        textureWidth = width
        textureHeight = height
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Negative sizes make isVisible() false, so the loop stops drawing and the size guard in
        // processVideoFrame refuses to draw.
        textureWidth = -1
        textureHeight = -1

        // The empty block only waits until any processVideoFrame in progress releases the lock, so
        // that frame finishes before returning true lets the TextureView release the
        // SurfaceTexture.
        synchronized(frameLock) {
        }
        fpsDisposable?.dispose()

        startTime = 0L
        frameCount = 0L

        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // noop
    }

    fun isVisible(): Boolean {
        return textureWidth > 0 && textureHeight > 0
    }

    /**
     * While paused, pushed frames are still stored and counted; the loop just idles.
     */
    fun pause(paused: Boolean) {
        this.paused = paused
    }

    /**
     * New sizes take effect on the next processed frame, which then reallocates the bitmap.
     */
    fun setFrameData(width: Int, height: Int, angle: Int) {
        frameWidth = width
        frameHeight = height
        frameAngle = angle
    }

    fun pushFrame(buffer: Buffer) {
        ++frameCount
        nextFrame = buffer
    }

    /**
     * The loop checks the flag only between passes, so a frame being drawn or a sleep in progress
     * completes first.
     */
    fun release() {
        running = false
    }

    private fun processVideoFrame(frame: Buffer) {
        // set frame dimensions automatically if not set (one time use)
        if (frameWidth == -1 || frameHeight == -1) {
            // TODO must have more elegant solution
            frameWidth = (sqrt(frame.remaining() / 4.0)).toInt()
            frameHeight = frameWidth
            Timber.i("$TAG/$userID auto-set new frame size to ${frameWidth}x$frameHeight")
        }

        // set new size of bitmap if does not exist, or is not the same as in view
        try {
            // The bitmap is reused across frames and reallocated only when the size changes, with
            // the old one recycled first.
            if (frameBitmap == null || frameBitmap?.width != frameWidth || frameBitmap?.height != frameHeight) {
                Timber.i(
                    "$TAG/$userID creating new bitmap of size ${frameWidth}x$frameHeight. Old size: " +
                        "${frameBitmap?.width}x${frameBitmap?.height}"
                )
                frameBitmap?.recycle()
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
            }

            if (frameBitmap == null) {
                Timber.e("$TAG/$userID Dropping frame because bitmap is null")
                return
            }

            // Turns the element count into bytes by shifting by log2 of the element size: 307200
            // shorts shl 1 gives 614400 bytes; any other buffer type drops the frame.
            val frameSize = (frame.remaining() shl when (frame) {
                is ByteBuffer -> 0
                is ShortBuffer -> 1
                is IntBuffer -> 2
                else -> {
                    Timber.e("$TAG/$userID Unsupported frame type! $" + frame::class.java)
                    return
                }
            }).toLong()
            val bitmapSize = frameBitmap!!.byteCount
            // An ARGB_8888 bitmap needs width*height*4 bytes, e.g. 1,228,800 for 640x480; a
            // shorter buffer is dropped, while a longer one is accepted.
            if (frameSize < bitmapSize) {
                Timber.e("$TAG/$userID Received smaller frame ($frameSize) than is allocated ($bitmapSize), dropping frame")
                return
            }
            frameBitmap!!.copyPixelsFromBuffer(frame)
            // copyPixelsFromBuffer advances the position; rewinding lets the same buffer, still
            // held as nextFrame, be copied again on a later pass with remaining() intact.
            frame.rewind() // allow buffer to be read again

            transformMatrix(
                frameMatrix,
                textureWidth.toFloat(),
                textureHeight.toFloat(),
                frameWidth.toFloat(),
                frameHeight.toFloat(),
                frameAngle.toFloat()
            )

            var canvas: Canvas? = null
            try {
                // lockCanvas returns null when the surface cannot be drawn on, and then nothing is
                // drawn or posted.
                canvas = videoView.textureView.lockCanvas(null)
                if (canvas != null) {
                    synchronized(videoView.textureView) { // TODO use frame lock instead?
                        // Checked again because the main thread can destroy the surface after
                        // run() last checked isVisible().
                        if (textureWidth > 0 && textureHeight > 0) {
                            // Clearing first fills the bars the scaled frame leaves uncovered.
                            canvas.drawColor(backgroundColor)
                            canvas.drawBitmap(frameBitmap!!, frameMatrix, null)
                        } else {
                            Timber.e("$TAG/$userID Unable to draw frame, Surface was already destroyed")
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.e("$TAG/$userID Error rendering video frame: ${e.message}")
                Timber.e(e)
            } finally {
                // Posts only a canvas that was locked, even if drawing threw.
                canvas?.let {
                    videoView.textureView.unlockCanvasAndPost(it)
                }
            }
        } catch (e: Exception) {
            // Catches failures in bitmap allocation and pixel copying; the frame is skipped and
            // the loop carries on.
            Timber.e("$TAG/$userID Error processing video frame: ${e.message}")
            Timber.e(e)
        }
    }

    private fun updateFPS() {
        val averageFPS = getFPS()
        // When no time has elapsed the rate is infinite, so it is shown as 0.
        videoView.updateFPS(if (averageFPS == Float.POSITIVE_INFINITY) 0f else averageFPS, frameCount)
    }

    private fun getFPS(): Float {
        if (frameCount == 0L) {
            // avoid returning a division by 0
            return 0f
        }
        val totalTime = System.currentTimeMillis() - startTime
        // The seconds keep their fraction. For example, 40 frames over 2.5 s gives 40 / 2.5 = 16.0,
        // and with no elapsed time it divides by 0.
        val totalSeconds = totalTime / 1000f
        return frameCount.toFloat() / totalSeconds
    }

    /**
     * Moves the frame's centre onto the texture's centre, rotates it about that point, then scales
     * about the same point. Since scaling comes after rotation it acts on screen axes, so at 90 or
     * 270 the frame's on-screen width is frameHeight. Worked through, every branch gives x and y
     * one factor, so the frame keeps its aspect ratio.
     */
    private fun transformMatrix(
        matrix: Matrix,
        textureWidth: Float,
        textureHeight: Float,
        frameWidth: Float,
        frameHeight: Float,
        frameAngle: Float
    ) {
        matrix.reset()
        matrix.setTranslate(
            (textureWidth - frameWidth) * 0.5f,
            (textureHeight - frameHeight) * 0.5f
        )
        val pivotX = textureWidth * 0.5f
        val pivotY = 0.5f * textureHeight
        matrix.postRotate(frameAngle, pivotX, pivotY)

        // frame is turned sideways if it was rotated 90 or 270 degrees
        val againstRotation =
            frameAngle == 90f ||
            frameAngle == 270f
        val aspectRatio = frameWidth / frameHeight

        if (textureHeight >= textureWidth) {
            // "portrait" texture
            if (aspectRatio >= 1f) {
                // Example: a 1080x1920 texture and a 640x480 frame at 0 give 1080/640 = 1.6875 on
                // both axes, so the frame shows 1080x810.
                if (!againstRotation) {
                    val inflationMultiplier = textureWidth / frameWidth
                    val renderWidth = frameWidth * inflationMultiplier
                    matrix.postScale(inflationMultiplier, renderWidth / aspectRatio / frameHeight, pivotX, pivotY)
                } else {
                    // At 90 the same frame is 480 wide and 640 tall on screen: 1080/480 = 2.25 on
                    // both axes gives 1080x1440, which fits under 1920, so the clamp is skipped.
                    var scaleX = textureWidth / frameHeight
                    val renderWidth = frameHeight * scaleX
                    var scaleY = renderWidth * aspectRatio / frameWidth
                    // follow the height if the frame would exceed it
                    if (!(renderWidth > textureWidth) && frameWidth * scaleY > textureHeight) {
                        scaleY = textureHeight / frameWidth
                        scaleX = frameWidth * scaleY / aspectRatio / frameHeight
                    }
                    matrix.postScale(scaleX, scaleY, pivotX, pivotY)
                }
            } else if (!againstRotation) {
                // Example: a 1080x1920 texture and a 480x1080 frame fit the width at 2.25, making
                // it 2430 tall, so both scales become 1920/1080 ≈ 1.78, giving 853x1920.
                var scaleX = textureWidth / frameWidth
                val renderWidth = frameWidth * scaleX
                var scaleY = renderWidth / aspectRatio / frameHeight
                // follow the height if the frame would exceed it (very tall aspect ratios)
                if (!(renderWidth > textureWidth) && frameHeight * scaleY > textureHeight) {
                    scaleY = textureHeight / frameHeight
                    scaleX = frameHeight * scaleY * aspectRatio / frameWidth
                }
                matrix.postScale(scaleX, scaleY, pivotX, pivotY)
            } else {
                // A rotated tall frame shows frameHeight across, so scaling by
                // textureWidth/frameHeight on both axes makes it fill the width.
                val inflationMultiplier = textureWidth / frameHeight
                val renderWidth = frameHeight * inflationMultiplier
                matrix.postScale(inflationMultiplier, aspectRatio * renderWidth / frameWidth, pivotX, pivotY)
            }
        } else if (aspectRatio >= 1f) {
            // "landscape" texture
            if (!againstRotation) {
                // Example: a 1920x1080 texture and a 640x480 frame fit the width at 3.0, making it
                // 1440 tall, so both scales drop to 1080/480 = 2.25, giving 1440x1080.
                var scaleX = textureWidth / frameWidth
                var scaleY = frameWidth * scaleX / aspectRatio / frameHeight
                // follow the height if the frame would exceed it
                if (frameHeight * scaleY > textureHeight) {
                    scaleY = textureHeight / frameHeight
                    scaleX = frameWidth * scaleY / aspectRatio / frameHeight
                }
                matrix.postScale(scaleX, scaleY, pivotX, pivotY)
            } else {
                var scaleX = textureWidth / frameHeight
                val renderWidth = frameHeight * scaleX
                var scaleY = renderWidth * aspectRatio / frameWidth
                // follow the height if the frame would exceed it
                if (!(renderWidth > textureWidth) && frameWidth * scaleY > textureHeight) {
                    scaleY = textureHeight / frameWidth
                    scaleX = frameWidth * scaleY / aspectRatio / frameHeight
                }
                matrix.postScale(scaleX, scaleY, pivotX, pivotY)
            }
        } else if (!againstRotation) {
            // Example: a 1920x1080 texture and a 480x640 frame scale by 1080/640 = 1.6875 on both
            // axes, giving 810x1080.
            val scaleX = textureHeight / frameHeight
            val scaleY = frameHeight * scaleX * aspectRatio / frameWidth
            matrix.postScale(scaleX, scaleY, pivotX, pivotY)
        } else {
            // A rotated tall frame shows frameWidth down the screen, so textureHeight/frameWidth
            // on both axes makes it fill the height.
            val inflationMultiplier = textureHeight / frameWidth
            val renderHeight = frameWidth * inflationMultiplier
            matrix.postScale(renderHeight / aspectRatio / frameHeight, inflationMultiplier, pivotX, pivotY)
        }
    }
}
