/*
 * Draws one user's video frames into the TextureView inside a VideoView by handing the drawing
 * work to a BitmapRenderThread. The player registers itself as the texture's listener and forwards
 * every surface lifecycle event to the render thread. It also tells the visibility listener when
 * the surface appears or is destroyed. configure passes the frame size and angle to the thread and
 * notifies the frame listener, and push hands frame data to the thread. start and stop toggle the
 * thread's pause state, and the thread is launched on the first start.
 */
package com.selrofen.calling.media.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.selrofen.calling.TAG
import com.selrofen.calling.media.video.bitmap.BitmapRenderThread
import java.nio.Buffer
import timber.log.Timber

/**
 * Renders pushed video frames of a single user onto the texture of a [VideoView].
 */
class VideoPlayer(context: Context,
                   private val userID: String,
                   private var visibilityListener: IVideoPlayer.VideoVisibilityListener?,
                   videoBackgroundColor: Int,
                   showFPS: Boolean) : IVideoPlayer, TextureView.SurfaceTextureListener {

    override var onFrameChangeListener: IVideoPlayer.OnFrameChangedListener? = null

    override val videoView = VideoView(context, showFPS = showFPS)

    override var frame: ByteArray = ByteArray(0)

    private val renderThread = BitmapRenderThread(userID, videoView, videoBackgroundColor)

    override val frameWidth: Int
        get() = renderThread.frameWidth

    override val frameHeight: Int
        get() = renderThread.frameHeight

    override val isPlaying: Boolean
        get() { return isStarted }

    override val isVisible: Boolean
        get() = renderThread.isVisible()

    /**
     * Marked volatile so a change made on one thread is visible to readers on other threads.
     */
    @Volatile private var isStarted = false

    init {
        Timber.i("Initializing ${TAG}/$userID")
        // Registering in init means surface events reach the render thread from the moment the
        // view is attached.
        videoView.textureView.surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Timber.i("${TAG}/$userID surface is available with ${width}x$height")
        renderThread.onSurfaceTextureAvailable(surface, width, height)
        visibilityListener?.onVideoPlayerVisible(userID, true)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        renderThread.onSurfaceTextureSizeChanged(surface, width, height)
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        renderThread.onSurfaceTextureUpdated(surface)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        visibilityListener?.onVideoPlayerVisible(userID, false)
        // The returned value tells TextureView whether it may release the SurfaceTexture itself.
        return renderThread.onSurfaceTextureDestroyed(surface)
    }

    override fun configure(width: Int, height: Int, angle: Int) {
        renderThread.setFrameData(width, height, angle)
        onFrameChangeListener?.onFrameChanged(width, height)
    }

    override fun push(data: Buffer) {
        renderThread.pushFrame(data)
    }

    override fun start() {
        // A repeated start while already playing does nothing.
        if (isPlaying) {
            return
        }
        Timber.i("Starting ${TAG}/$userID")
        isStarted = true
        // A Thread can be started only once, and after stop it stays alive but paused, so a
        // restart only unpauses it.
        if (!renderThread.isAlive) {
            renderThread.start()
        }
        renderThread.pause(false)
    }

    override fun stop() {
        Timber.i("Stopping ${TAG}/$userID")
        renderThread.pause(true)
        isStarted = false
    }

    override fun release() {
        Timber.i("Releasing ${TAG}/$userID")
        // release also clears the frame listener, but the visibility listener is kept.
        renderThread.release()
        isStarted = false
        onFrameChangeListener = null
    }
}
