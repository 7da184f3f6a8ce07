package com.selrofen.calling.media.video.opengl

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix
import com.selrofen.calling.media.video.VideoFrameType
import com.selrofen.calling.media.video.opengl.scenes.GLSceneNV21
import com.selrofen.calling.media.video.opengl.scenes.GLSceneRGB
import com.selrofen.calling.media.video.opengl.scenes.GLSceneYUV420
import com.selrofen.calling.media.video.opengl.scenes.IGLScene
import java.util.concurrent.locks.ReentrantLock
import javax.microedition.khronos.egl.EGLConfig
import kotlin.concurrent.withLock
import timber.log.Timber

/**
 * GL renderer that keeps only the latest submitted frame and uploads it on the next draw into a
 * scene chosen by frame type.
 */
internal class GLSceneRender(val context: Context, sceneType: VideoFrameType) : IGLSceneRender {
    private lateinit var currentScene: IGLScene
    var mirrorOutput = false
        set(value) {
            field = value
            Timber.i("Mirroring: $mirrorOutput")
        }

    // Current loaded frame detail
    private var nextFrame: ByteArray? = null
    private var nextFrameWidth = -1
    private var nextFrameHeight = -1
    private val nextFrameLock = ReentrantLock()

    // Current frame type
    private var currentSceneType: VideoFrameType
    private val sceneLock = ReentrantLock()

    // Matrices used in conjunction with the texture buffer to show the frame
    private var angle: Float = 0f
    private val mvpMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    private val rotationMatrix = FloatArray(16)

    // The destination mask for the output frame
    private var maskWidth = -1
    private var maskHeight = -1

    init {
        this.currentSceneType = sceneType
    }

    override fun onSurfaceCreated(config: EGLConfig) {
        // Set background color
        GLES20.glClearColor(0f, 0f, 0f, 1f)
    }

    override fun onSurfaceChanged(width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)

        // Setup our MVP matrices
        val ratio = width.toFloat() / height.toFloat()
        // The camera sits at z = -3 looking at the origin, so the origin lies on the near plane at
        // distance 3. With a 1080x1920 surface, ratio is 0.5625.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1f, 1f, 3f, 7f)
        // Center our camera
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, -3f, 0f, 0f, 0f, 0f, 1f, 0f)
        // Re-apply the current rotation
        Matrix.setRotateM(rotationMatrix, 0, angle, 0f, 0f, 1.0f)
    }

    override fun onSurfaceDestroy() {
        sceneLock.withLock {
            if (::currentScene.isInitialized) currentScene.destroyScene()
        }
    }

    override fun onDrawScene() {
        // The first draw creates the scene for the type given at construction.
        if (!::currentScene.isInitialized) {
            setSceneFrameType(currentSceneType)
        }

        // Never block when rendering
        if (sceneLock.tryLock()) {
            if (!currentScene.isSceneSetup) {
                currentScene.setupScene()
            }

            // Remove the current frame and load it into the display if there is one to load
            if (nextFrame != null) {
                loadNextFrame()
            }

            calculateMVP()
            currentScene.drawScene(mvpMatrix)
            sceneLock.unlock()
        }
    }

    private fun loadNextFrame() {
        nextFrameLock.withLock {
            nextFrame?.let {
                // Load frame into the scene
                currentScene.setSceneMask(maskWidth, maskHeight)
                currentScene.setSceneFrame(it, nextFrameWidth, nextFrameHeight)
            }
            // A frame is uploaded once; later draws reuse it until a new frame arrives.
            nextFrame = null
        }
    }

    /**
     * The order is projection * view * rotation. scaleM multiplies on the right, so the mirror
     * flips model x before rotation.
     */
    private fun calculateMVP() {
        // Calculate the projection and view transformation
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Apply rotation matrix
        Matrix.multiplyMM(mvpMatrix, 0, mvpMatrix, 0, rotationMatrix, 0)
        // Change mirror direction of x if needed
        if (mirrorOutput) Matrix.scaleM(mvpMatrix, 0, -1f, 1f, 1f)
    }

    override fun setAngle(newAngle: Float) {
        // The angle is kept so onSurfaceChanged can rebuild the rotation matrix.
        angle = newAngle
        Matrix.setRotateM(rotationMatrix, 0, newAngle, 0f, 0f, 1.0f)
    }

    override fun setSceneFrame(frame: ByteArray?, frameWidth: Int, frameHeight: Int) {
        // When the render thread is loading the pending frame, this frame is dropped instead of
        // blocking the caller. A null frame clears the pending one.
        if (nextFrameLock.tryLock()) {
            nextFrame = frame
            nextFrameWidth = frameWidth
            nextFrameHeight = frameHeight
            nextFrameLock.unlock()
        }
    }

    override fun setSceneMask(width: Int, height: Int) {
        maskWidth = width
        maskHeight = height
    }

    override fun setSceneFrameType(sceneType: VideoFrameType) {
        if (::currentScene.isInitialized && currentSceneType == sceneType) return

        // Lock before we arbitrarily destroy the scene
        sceneLock.withLock {
            // Destroy our previous scene
            if (::currentScene.isInitialized) {
                currentScene.destroyScene()
            }

            // Create a new scene
            currentSceneType = sceneType
            currentScene = when (sceneType) {
                VideoFrameType.YUV420 -> GLSceneYUV420(context)
                VideoFrameType.NV21 -> GLSceneNV21(context)
                VideoFrameType.RGB32 -> GLSceneRGB(context)
            }
        }
    }
}
