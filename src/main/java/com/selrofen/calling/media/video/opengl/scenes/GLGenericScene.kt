/*
 * Draws one video frame as a full-screen textured quad with OpenGL ES 2.0, leaving the pixel
 * format to subclasses. Subclasses name the fragment shader and the sampler uniforms, and say how
 * each plane is cut from the frame bytes. setupScene must run first: it builds the quad buffers,
 * links the program and binds one texture per sampler name to texture units 0, 1, 2 and so on.
 * setSceneFrame then rebuilds the subclass buffers and crop coordinates whenever the frame size
 * changes and uploads every plane, and drawScene draws only once a frame has set a positive size.
 * destroyScene releases the GL objects and resets the size, so the next frame reallocates.
 */
package com.selrofen.calling.media.video.opengl.scenes

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLUtils
import com.selrofen.calling.media.video.opengl.GLSceneUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import timber.log.Timber

internal abstract class GLGenericScene(val context: Context) : IGLScene {

    /**
     * Called on each frame-size change, right after onDestroyTextureBuffers, so subclasses can
     * size their staging buffers for the new frame.
     */
    abstract fun onCreateTextureBuffers(frameBufferSize: Int, frameWidth: Int, frameHeight: Int)
    /**
     * Called once per texture name on every frame; returns the plane's GL format, its texel size
     * and a buffer rewound to position 0, ready for glTexImage2D.
     */
    abstract fun loadTextureBuffers(textureName: String, frame: ByteArray, frameWidth: Int, frameHeight: Int): SceneTextureInfo
    abstract fun onDestroyTextureBuffers()

    /**
     * Order matters: the name at index i is a sampler uniform in the fragment shader and is given
     * texture unit i.
     */
    abstract fun getTextureNames(): List<String>
    abstract fun getFragmentShaderName(): String

    /**
     * Guards setupScene against repeat runs; destroyScene clears it so the scene can be set up
     * again.
     */
    private var hasInitScene = false

    private var vertexBuffer: FloatBuffer? = null
    private var textureCoordinatesBuffer: FloatBuffer? = null
    // This array represents a Square, with the points being specified in Counter clock wise
    // [0] point = bottom left, [1] point = Bottom Right,
    // [2] point = top left,    [3] point = top right,
    // This needs to be in counterclockwise order, or else this face becomes the invisible face
    private val vertexCoordinates = floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f,)

    /**
     * Size of the frame that the staging buffers and crop coordinates were last built for; -1
     * means none yet, which keeps drawScene from drawing.
     */
    private var frameW = -1
    private var frameH = -1
    /**
     * Visible area used to crop the frame; -1 until set, in which case the first frame's size is
     * used.
     */
    private var maskW = -1
    private var maskH = -1

    private var vertexShader = -1
    private var fragmentShader = -1

    private var positionHandler = -1
    private var texturePositionHandler = -1
    private var mvpHandler = -1
    /**
     * One GL texture id per texture name, each bound to the unit with the same index.
     */
    private var textureIds = IntArray(0)
    private var textureHandlers = IntArray(0)
    private var textureHandlerName: List<String> = listOf()

    private var program = -1

    private fun allocateFloatBuffer(size: Int): FloatBuffer = allocateByteBuffer(size).asFloatBuffer()
    /**
     * Direct, native-ordered buffers are used because GLES20 reads client memory from direct
     * buffers in the platform byte order.
     */
    protected fun allocateByteBuffer(size: Int) = ByteBuffer.allocateDirect(size).apply { order(ByteOrder.nativeOrder()) }

    //================================= INIT =======================================

    override fun setupScene() {
        // A second call only logs, so shaders, program and textures are not created twice.
        if (hasInitScene) {
            Timber.i("Tried to init a scene that is already setup")
            return
        }
        initBuffers()
        checkError("InitBuffer")
        initProgram()
        checkError("InitProgram")
        hasInitScene = true
    }

    private fun initBuffers() {
        vertexBuffer = allocateFloatBuffer(vertexCoordinates.size * Float.SIZE_BYTES).apply {
            put(vertexCoordinates)
            position(0)
        }
        // Eight floats hold one s,t pair per quad corner; calculateSquareTexture fills them once a
        // frame size is seen.
        textureCoordinatesBuffer = allocateFloatBuffer(8 * Float.SIZE_BYTES)
    }

    private fun initProgram() {
        vertexShader = GLSceneUtils.loadShaderFile(context, GLES20.GL_VERTEX_SHADER, "vertex.glsl")
        fragmentShader = GLSceneUtils.loadShaderFile(context, GLES20.GL_FRAGMENT_SHADER, getFragmentShaderName())

        program = GLES20.glCreateProgram()
        // glCreateProgram returns 0 on failure; throwing here stops setup before hasInitScene is
        // set.
        if (program == 0) {
            Timber.e("Error creating program!!!")
            throw RuntimeException("Failed to create GLSceneNV21 Program")
        }
        checkError("glCreateProgram")

        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        checkError("glAttachShader")

        GLES20.glLinkProgram(program)
        checkError("glLinkProgram")

        textureHandlerName = getTextureNames()
        textureHandlers = IntArray(textureHandlerName.size)
        textureIds = IntArray(textureHandlerName.size)
        GLES20.glGenTextures(textureIds.size, textureIds, 0)
        checkError("glGenTextures")
        // Bind each generated texture id to its own texture unit
        textureIds.forEachIndexed { i, id ->
            if (id == 0) {
                // A zero id means glGenTextures produced no texture, so setup aborts.
                Timber.e("Failed to generate texture id mapping")
                throw RuntimeException("Failed to generate Texture mapping")
            }
            // Binding texture i on unit i here lets setSceneFrame later upload to it just by
            // activating unit i.
            GLES20.glActiveTexture(getOpenGLTexture(i))
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
        }
        checkError("glSettingTextures")

        // Attribute and uniform names must match the shaders; a name not found in the linked
        // program yields -1.
        positionHandler = GLES20.glGetAttribLocation(program, "aPosition")
        texturePositionHandler = GLES20.glGetAttribLocation(program, "aTexPosition")
        mvpHandler = GLES20.glGetUniformLocation(program, "uMVPMatrix")

        textureHandlerName.forEachIndexed { i, s ->
            textureHandlers[i] = GLES20.glGetUniformLocation(program, s)
        }
        checkError("glSettingHandler")
    }

//================================== RENDERING ===================================

    override fun drawScene(mvpMatrix: FloatArray) {
        // Nothing is drawn until setSceneFrame has set a positive frame size, so the texture
        // coordinates and textures hold data by then.
        if (frameW > 0 && frameH > 0) {
            GLES20.glUseProgram(program)
            // Draw to the default frame buffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            checkError("glDrawingScene")

            GLES20.glVertexAttribPointer(
                texturePositionHandler, 2,
                GLES20.GL_FLOAT, false,
                0, textureCoordinatesBuffer)
            GLES20.glEnableVertexAttribArray(texturePositionHandler)

            GLES20.glVertexAttribPointer(
                positionHandler, 2,
                GLES20.GL_FLOAT, false,
                0, vertexBuffer)
            GLES20.glEnableVertexAttribArray(positionHandler)

            GLES20.glUniformMatrix4fv(mvpHandler, 1, false, mvpMatrix, 0)

            // Four vertices drawn as a strip form two triangles, bottom-left, bottom-right,
            // top-left and then bottom-right, top-left, top-right, covering the whole quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            checkError("glDrawingTexture")
        }
    }

    /**
     * Sets the mask size for this Scene.
     */
    override fun setSceneMask(width: Int, height: Int) {
        // Only stores the size; the crop coordinates pick it up at the next frame-size change in
        // setSceneFrame.
        if (maskW == width && maskH == height) {
            return
        }
        maskW = width
        maskH = height
    }

    override fun setSceneFrame(frame: ByteArray, nextFrameWidth: Int, nextFrameHeight: Int) {
        // The program must be current before glUniform1i below, because uniforms are set on the
        // current program.
        GLES20.glUseProgram(program)
        if (maskW == -1 || maskH == -1) {
            setSceneMask(nextFrameWidth, nextFrameHeight)
        }

        // Staging buffers and crop coordinates depend on the size, so they are rebuilt only when
        // it changes; for example, a 640x480 frame after 1280x720 frees and reallocates them.
        if (frameW != nextFrameWidth || frameH != nextFrameHeight) {
            onDestroyTextureBuffers()
            onCreateTextureBuffers(frame.size, nextFrameWidth, nextFrameHeight)
            calculateSquareTexture(nextFrameWidth.toFloat(), nextFrameHeight.toFloat(), maskW.toFloat(), maskH.toFloat())
            frameW = nextFrameWidth
            frameH = nextFrameHeight
            Timber.i("Changing frame size to: $nextFrameWidth x $nextFrameHeight")
        }

        textureHandlerName.forEachIndexed { i, s ->
            val info = loadTextureBuffers(s, frame, nextFrameWidth, nextFrameHeight)
            val handler = textureHandlers[i]
            GLES20.glActiveTexture(getOpenGLTexture(i))
            // Points the sampler uniform for texture i at unit i, matching the binding made in
            // initProgram.
            GLES20.glUniform1i(handler, i)
            // Uploads the plane into the texture bound on unit i, with the same value as internal
            // and source format, as ES 2.0 requires.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, info.type, info.width, info.height, 0, info.type, GLES20.GL_UNSIGNED_BYTE, info.buffer)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        checkError("settingFrame")
    }

    private fun calculateSquareTexture(frameW: Float, frameH: Float, surfaceW: Float, surfaceH: Float) {
        // Example: a 640x480 frame with a 480x480 mask gives wDelta (1 - 0.75) / 2 = 0.125 and
        // hDelta 0, so s spans 0.125 to 0.875 and 12.5% is cropped from each side; a mask equal to
        // the frame gives 0 and the whole frame.
        val wDelta = (1.0f - (surfaceW / frameW)) / 2
        val hDelta = (1.0f - (surfaceH / frameH)) / 2

        // Corners follow the vertex order bottom-left, bottom-right, top-left, top-right: the left
        // edge samples high s, mirroring the image horizontally, and the top edge samples low t,
        // the first uploaded row.
        val coords = floatArrayOf(
                1f - wDelta, 1f - hDelta,
                wDelta, 1f - hDelta,
                1f - wDelta, hDelta,wDelta, hDelta)
        textureCoordinatesBuffer?.run {
            clear()
            put(coords)
            position(0)
        }
    }

    //=========================== CLEANUP ===========================

    override fun destroyScene() {
        // Subclass buffers are freed even when setup never ran; resetting the size makes the next
        // setSceneFrame reallocate them.
        onDestroyTextureBuffers()
        frameH = -1
        frameW = -1
        // GL objects exist only after setupScene, so they are deleted only in that case.
        if (hasInitScene) {
            // Release the shaders, textures and program held on the GPU.
            GLES20.glDetachShader(program, fragmentShader)
            GLES20.glDetachShader(program, vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteTextures(textureIds.size, textureIds, 0)
            GLES20.glDeleteProgram(program)
        }
        textureCoordinatesBuffer?.clear()
        textureCoordinatesBuffer = null
        vertexBuffer?.clear()
        vertexBuffer = null
        hasInitScene = false
    }

    override fun isSceneSetup(): Boolean = hasInitScene

    //========================== UTILS ===============================

    private fun getOpenGLTexture(index: Int): Int = when (index) {
            // Maps an index to a texture unit; any index above 14 maps to GL_TEXTURE15, so a
            // sixteenth or later texture name would share that unit.
            0 -> GLES20.GL_TEXTURE0
            1 -> GLES20.GL_TEXTURE1
            2 -> GLES20.GL_TEXTURE2
            3 -> GLES20.GL_TEXTURE3
            4 -> GLES20.GL_TEXTURE4
            5 -> GLES20.GL_TEXTURE5
            6 -> GLES20.GL_TEXTURE6
            7 -> GLES20.GL_TEXTURE7
            8 -> GLES20.GL_TEXTURE8
            9 -> GLES20.GL_TEXTURE9
            10 -> GLES20.GL_TEXTURE10
            11 -> GLES20.GL_TEXTURE11
            12 -> GLES20.GL_TEXTURE12
            13 -> GLES20.GL_TEXTURE13
            14 -> GLES20.GL_TEXTURE14
            else -> GLES20.GL_TEXTURE15
        }

    /**
     * Logs a pending GL error and never throws, so setup and drawing carry on after an error.
     */
    private fun checkError(name: String) {
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            Timber.e("$name glErrror: <$error>${GLUtils.getEGLErrorString(error)}")
        }
    }
}
