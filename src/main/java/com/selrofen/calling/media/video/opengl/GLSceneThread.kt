/*
 * Runs an OpenGL ES 2 render loop on its own thread and draws a SurfaceTexture through EGL10. run
 * sets up the EGL display, config and context, then loops. Each pass rebuilds the window surface
 * when a resize is pending, asks the render to draw, swaps buffers and sleeps toward 60 frames per
 * second. onWindowResize is called from other threads and hands over the new size under a write
 * lock. Surface creation reads that size under the read lock. Calling finish ends the loop, after
 * which EGL is torn down on this thread.
 */
package com.selrofen.calling.media.video.opengl

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLU
import java.util.concurrent.locks.ReentrantReadWriteLock
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface
import timber.log.Timber

internal class GLSceneThread(
    private val surface: SurfaceTexture,
    render: IGLSceneRender
) : Thread() {
    
    private var eglContext: EGLContext? = null
    private var eglDisplay: EGLDisplay? = null
    private var eglSurface: EGLSurface? = null
    private var egl: EGL10? = null
    private var eglConfig: EGLConfig? = null

    private val render = render

    private var finished = false
    /**
     * Starts true so the first loop pass builds a surface; it is cleared only once a surface
     * matches the latest requested size.
     */
    @Volatile private var screenUpdated = true
    private var screenLock = ReentrantReadWriteLock()
    /**
     * Zero at first, so the first syncThread sees a huge elapsed time and does not sleep.
     */
    private var lastSleepTime: Long = 0

    private var width = 0
    private var height = 0

    init {
        this.name = "GLSceneThread-$id"
    }

    /**
     * Thread Run Method
     */
    override fun run() {
        // A thread that was finished before it started never touches EGL.
        if (finished) {
            Timber.d("$name attempted to run after finished() was called. Exiting Thread!")
            return
        }
        Timber.i("Starting $name")

        val startedGL = initGL()
        if (!startedGL) {
            checkError("InitGL")
            Timber.e("Failed to start up $name. Exiting Thread!")
            finished = true
            egl?.eglTerminate(eglDisplay)
            return
        }

        // Any EGL error ends the loop as well as finish(); eglGetError also clears the error it
        // reports.
        while (!finished && egl?.eglGetError() == EGL10.EGL_SUCCESS) {
            // A zero or negative size leaves eglSurface null, so this retries every pass until
            // onWindowResize supplies a positive size.
            if (screenUpdated || eglSurface == null) {
                createEglSurface(width, height)
                checkError("CreateSurface")
            }

            // The local copy lets the null check hold even though eglSurface is a mutable field.
            val currentSurface = eglSurface
            if (currentSurface == null) {
                Timber.d("$name skipping frame since the eglSurface is not created yet!")
                syncThread()
                continue
            }

            render.onDrawScene()
            checkError("DrawScene")

            egl?.eglSwapBuffers(eglDisplay, eglSurface)
            checkError("SwapBuffer")

            syncThread()
        }

        finished = true
        finishGL()
        checkError("FinishGL")
        Timber.i("Exiting $name")
    }

    /**
     * Sync Render thread 60 times a second
     */
    private fun syncThread() {
        // The frame budget is 1000 / 60 ≈ 16.67 ms. If 10 ms passed since the last sleep, it
        // sleeps 6.67 ms, truncated to 6 by toLong.
        val sleepTime = 1000f / TARGET_FPS - (System.currentTimeMillis() - lastSleepTime)

        if (sleepTime > 0) {
            sleep(sleepTime.toLong())
        }

        lastSleepTime = System.currentTimeMillis()
    }

    /**
     * (Re)Create EGL Surface
     */
    private fun createEglSurface(width: Int, height: Int) {
        // Any old surface is dropped first, so the render gets onSurfaceDestroy before the next
        // onSurfaceCreated.
        if (eglSurface != null) {
            destroyEglSurface()
        }

        if (width <= 0 || height <= 0) {
            return
        }

        // The read lock stops onWindowResize from changing width, height or screenUpdated while
        // this size is being applied and compared.
        val lock = screenLock.readLock()
        lock.lock()

        try {
            Timber.d("$name attempting to create EGL Surface with size: ${width}x${height}")

            eglSurface = egl?.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null)
            egl?.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

            // The render is told of creation and then size on every rebuild, not only the first.
            render.onSurfaceCreated(eglConfig!!)
            render.onSurfaceChanged(width, height)

            // If a resize came in after the arguments were read, the sizes differ and
            // screenUpdated stays true, so the next pass rebuilds again.
            if (width == this.width && height == this.height) {
                screenUpdated = false
            }

            Timber.i("$name created EGL Surface with size: ${width}x${height}")
        } finally {
            lock.unlock()
        }
    }

    /**
     * Destroys EglSurface
     */
    private fun destroyEglSurface() {
        // The render is notified while the old surface still exists, before EGL destroys it.
        eglSurface?.let {
            render.onSurfaceDestroy()
            egl?.eglDestroySurface(eglDisplay, it)
            eglSurface = null
            Timber.i("$name destroyed EGL Surface")
        }
    }

    /**
     * Initialize Open GL ES 2
     */
    private fun initGL(): Boolean {
        egl = EGLContext.getEGL() as EGL10
        eglDisplay = egl!!.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            Timber.e("$name failed to get EGL Display!!")
            return false
        }

        // The two-element array receives the EGL major and minor version.
        if (!egl!!.eglInitialize(eglDisplay, intArrayOf(0, 0))) {
            Timber.e("$name failed to get initialize EGL!!")
            return false
        }

        eglConfig = chooseEGLConfig(egl!!, eglDisplay!!)
        if (eglConfig == null) {
            Timber.e("$name failed to choose config EGL Config!!!")
            return false
        }

        eglContext = createContext(egl!!, eglDisplay!!, eglConfig!!)
        if (eglContext == null) {
            Timber.e("$name failed to create EGL Context!!")
            return false
        }
        return true
    }

    /**
     * Create Context
     */
    private fun createContext(egl: EGL10, eglDisplay: EGLDisplay, eglConfig: EGLConfig): EGLContext? {
        val eglContextAttribute = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE)
        return egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, eglContextAttribute)
    }

    /**
     * Get EGLConfig
     */
    private fun chooseEGLConfig(egl: EGL10, eglDisplay: EGLDisplay): EGLConfig? {
        val numConfig = IntArray(1)
        val configs = arrayOfNulls<EGLConfig>(1)
        // Asks for at most one matching config. If none matches, the slot stays null and null is
        // returned.
        val hasConfig = egl.eglChooseConfig(eglDisplay, getDisplayConfig(), configs, 1, numConfig)
        return if (!hasConfig) null else configs[0]
    }

    /**
     * Create configs to choose from
     */
    private fun getDisplayConfig(): IntArray {
        // Key/value pairs ended by EGL_NONE, requesting ES2-renderable RGBA 8888 with no depth or
        // stencil buffer.
        return intArrayOf(
            EGL10.EGL_RENDERABLE_TYPE,
            EGL_OPENGL_ES2_BIT,
            EGL10.EGL_RED_SIZE,
            8,
            EGL10.EGL_GREEN_SIZE,
            8,
            EGL10.EGL_BLUE_SIZE,
            8,
            EGL10.EGL_ALPHA_SIZE,
            8,
            EGL10.EGL_DEPTH_SIZE,
            0,
            EGL10.EGL_STENCIL_SIZE,
            0,
            EGL10.EGL_NONE
        )
    }


    /**
     * Terminate/Clean up Open GL
     */
    private fun finishGL() {
        destroyEglSurface()
        // Unbinds the context from this thread before it is destroyed.
        egl?.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
        egl?.eglDestroyContext(eglDisplay, eglContext)
        Timber.d("$name destroyed EGL Context")
        egl?.eglTerminate(eglDisplay)
        Timber.d("$name terminated EGL Display")
    }

    /**
     * Tells thread to safely finish on next run loop iteration
     */
    fun finish() {
        // Only read at the top of each loop pass, so the current frame and its sleep finish before
        // the thread tears down EGL.
        finished = true
        Timber.d("$name finish was called")
    }

    /**
     * Handled and notifies render thread of a window resize
     */
    fun onWindowResize(width: Int, height: Int) {
        val lock = screenLock.writeLock()
        lock.lock()
        try {
            this.width = width
            this.height = height
            this.screenUpdated = true
        } finally {
            lock.unlock()
        }
    }

    /**
     * Errors are only logged; they do not stop the loop.
     */
    private fun checkError(operationName: String) {
        val error = GLES20.glGetError()

        if (error != GLES20.GL_NO_ERROR) {
            val errorMessage = GLU.gluErrorString(error)
            Timber.e("$name $operationName glErrror: <$error>$errorMessage")
        }
    }

    companion object {
        /**
         * EGL10 offers no constants for these attributes, so they are declared here.
         */
        private const val EGL_CONTEXT_CLIENT_VERSION: Int = 0x3098
        private const val EGL_OPENGL_ES2_BIT: Int = 0x4
        private const val TARGET_FPS = 60f
    }
}
