/*
 * Shows video frames in a TextureView by drawing them with a GLSceneRender on a GLSceneThread. A
 * render thread exists only while the view's SurfaceTexture is available with a positive size, and
 * it runs only after start(). Surface callbacks are forwarded to the thread as sizes and then
 * passed on to extra listeners. Frame, angle, mask and mirroring setters go straight to the one
 * render object, which every render thread of this view shares.
 */
package com.selrofen.calling.media.video.opengl

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.ViewGroup
import com.selrofen.calling.media.video.IVideoPlayerView
import com.selrofen.calling.media.video.VideoFrameType
import timber.log.Timber

class GLVideoPlayerView(
    context: Context,
    frameType: VideoFrameType
) : TextureView(context), TextureView.SurfaceTextureListener, IVideoPlayerView {

    private val currentRender = GLSceneRender(context, frameType)

    /**
     * -1 marks that no surface is available; recreateRenderThread requires both values to be
     * positive.
     */
    private var surfaceWidth = -1
    private var surfaceHeight = -1

    init {
        surfaceTextureListener = this
    }

    private var currentRenderThread: GLSceneThread? = null

    /**
     * Remembers start(), so a surface that arrives later starts its thread at once.
     */
    private var running = false
    private val listeners = ArrayList<TextureView.SurfaceTextureListener>()

    override fun attach(parent: ViewGroup) {
        // Attaching to the current parent does nothing; otherwise the view leaves any old parent
        // first.
        if (this.parent == parent) {
            return
        }

        (this.parent as? ViewGroup)?.removeView(this)
        parent.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun detach(parent: ViewGroup) {
        // Detaching from a group that is not the parent is ignored; a real detach also finishes
        // the render thread.
        if (this.parent != parent) {
            return
        }

        parent.removeView(this)
        currentRenderThread?.finish()
        currentRenderThread = null
    }

    override fun addTextureListener(listener: TextureView.SurfaceTextureListener) {
        // A listener is added only once, so each callback reaches it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeTextureListener(listener: TextureView.SurfaceTextureListener) {
        listeners.remove(listener)
    }

    /**
     * Sets angle for display
     */
    override fun setAngle(angle: Float) {
        currentRender.setAngle(angle)
    }

    /**
     * sets the size of the current mask
     */
    override fun setMask(width: Int, height: Int) {
        currentRender.setSceneMask(width, height)
    }

    /**
     * Sets in the current frame
     */
    override fun setCurrentFrame(
        frame: ByteArray,
        frameWidth: Int, frameHeight: Int
    ) {
        currentRender.setSceneFrame(frame, frameWidth, frameHeight)
    }

    /**
     * Sets if the output should be Mirrored
     */
    override var mirrorOutput: Boolean = false
        get() = field
        set(value) {
            field = value
            currentRender.mirrorOutput = value
            Timber.i("Mirroring: ${mirrorOutput}")
        }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Timber.i("GLVideoPlayerView Surface Size Changed")
        surfaceWidth = width
        surfaceHeight = height
        // The thread picks up the new size on its next loop pass and rebuilds its EGL surface.
        currentRenderThread?.onWindowResize(width, height)

        listeners.forEach {
            it.onSurfaceTextureSizeChanged(surface, width, height)
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        listeners.forEach {
            it.onSurfaceTextureUpdated(surface)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Timber.i("GLVideoPlayerView Surface Destroyed")
        surfaceWidth = -1
        surfaceHeight = -1

        currentRenderThread?.finish()
        currentRenderThread = null

        listeners.forEach {
            it.onSurfaceTextureDestroyed(surface)
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }


    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Timber.i("GLVideoPlayerView Surface Available: ${width}x$height")
        surfaceWidth = width
        surfaceHeight = height
        // Builds a thread for the new surface but starts it only if start() was already called.
        recreateRenderThread(running)

        listeners.forEach {
            it.onSurfaceTextureAvailable(surface, width, height)
        }
    }


    /**
     * Starts ticking opengl
     */
    override fun start() {
        Timber.i("GLVideoPlayerView Start")
        running = true
        recreateRenderThread(true)
    }

    /**
     * Stops ticking opengl and finishes the current render thread.
     */
    override fun stop() {
        Timber.i("GLVideoPlayerView Stop")
        running = false
        currentRenderThread?.finish()
        currentRenderThread = null
    }

    /**
     * A thread that is kept but was never started is started when asked. Finished threads are set
     * to null elsewhere, so a new one is built here. For example, if the surface arrives before
     * start(), an unstarted thread is made, and start() then finds it in state NEW and starts it.
     */
    private fun recreateRenderThread(startRenderThread: Boolean) {
        if (currentRenderThread != null) {
            if (currentRenderThread != null && currentRenderThread!!.state == Thread.State.NEW && startRenderThread) {
                currentRenderThread!!.start()
            }
            return
        }

        val surface = surfaceTexture
        if (surface == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return
        }

        Timber.i("GLVideoPlayerView Created new Render Thread: ${surfaceWidth}x${surfaceHeight}")
        val thread = GLSceneThread(surface, currentRender)
        // Seeding the size lets the thread's first pass create its EGL surface.
        thread.onWindowResize(surfaceWidth, surfaceHeight)

        if (startRenderThread) {
            thread.start()
        }

        currentRenderThread = thread
    }
}
