/*
 * Feeds a planar frame to fragmentYUV420.glsl as three GL_LUMINANCE textures: a full-size Y plane
 * followed by U and then V. Each plane has its own staging buffer, sized on frame-size change and
 * refilled from its offset in the frame on every upload.
 */
package com.selrofen.calling.media.video.opengl.scenes

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer

/**
 * Renderer Scene for YUV420
 * FrameSize = w * h
 * U and V buffers are of the size frameSize/4
 */
internal class GLSceneYUV420(context: Context) : GLGenericScene(context) {

    override fun getFragmentShaderName(): String {
        return "fragmentYUV420.glsl"
    }

    override fun getTextureNames(): List<String> = listOf(YTextureName, UTextureName, VTextureName)

    private var yBuffer: ByteBuffer? = null
    private var uBuffer: ByteBuffer? = null
    private var vBuffer: ByteBuffer? = null

    override fun onCreateTextureBuffers(frameBufferSize: Int, frameWidth: Int, frameHeight: Int) {
        yBuffer = allocateByteBuffer(frameWidth * frameHeight)
        // Integer division rounds down for odd sizes, so 641x481 gives 77080 bytes per chroma
        // plane.
        uBuffer = allocateByteBuffer(frameWidth * frameHeight / 4)
        vBuffer = allocateByteBuffer(frameWidth * frameHeight / 4)
    }

    override fun loadTextureBuffers(textureName: String, frame: ByteArray, frameWidth: Int, frameHeight: Int): SceneTextureInfo {
        val byteSize = frameWidth * frameHeight
        return when (textureName) {
            YTextureName -> {
                yBuffer?.run {
                    put(frame, 0, limit())
                    position(0)
                }
                SceneTextureInfo(
                        GLES20.GL_LUMINANCE,
                        frameWidth, frameHeight, yBuffer!!)
            }
            UTextureName -> {
                uBuffer?.run {
                    // U starts right after Y, at offset w*h, and its texture is w/2 by h/2.
                    put(frame, byteSize, limit())
                    position(0)
                }
                SceneTextureInfo(
                        GLES20.GL_LUMINANCE,
                        frameWidth / 2, frameHeight / 2, uBuffer!!)
            }
            VTextureName -> {
                vBuffer?.run {
                    // Example: at 640x480, U sits at offset 307200 and V at 307200 + 76800 =
                    // 384000, each 76800 bytes long, so the frame must be at least 460800 bytes.
                    val vFrameIndex = /* size of y*/ byteSize + /* size of u*/ byteSize / 4
                    put(frame, vFrameIndex, limit())
                    position(0)
                }
                SceneTextureInfo(
                        GLES20.GL_LUMINANCE,
                        frameWidth / 2, frameHeight / 2, vBuffer!!)
            }
            else -> throw RuntimeException("Unknown Texture Name passed: $textureName")
        }
    }

    override fun onDestroyTextureBuffers() {
        yBuffer?.clear()
        uBuffer?.clear()
        vBuffer?.clear()
        yBuffer = null
        uBuffer = null
        vBuffer = null
    }

    /**
     * These names must match the sampler uniforms in fragmentYUV420.glsl, and their order gives
     * them texture units 0, 1 and 2.
     */
    companion object {
        const val YTextureName = "yTexture"
        const val UTextureName = "uTexture"
        const val VTextureName = "vTexture"
    }
}
