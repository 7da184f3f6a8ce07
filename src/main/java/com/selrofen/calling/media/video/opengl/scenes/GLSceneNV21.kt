/*
 * Splits a frame into two textures for fragmentNV21.glsl: a full-size luminance plane followed by
 * interleaved chroma pairs at half width and half height. The first plane becomes a GL_LUMINANCE
 * texture, and the chroma becomes a GL_LUMINANCE_ALPHA texture whose two channels carry each byte
 * pair.
 */
package com.selrofen.calling.media.video.opengl.scenes

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer

internal class GLSceneNV21(context: Context) : GLGenericScene(context) {

    override fun getFragmentShaderName(): String = "fragmentNV21.glsl"

    override fun getTextureNames(): List<String> = listOf(YTextureName, UVTextureName)

    private var yBuffer: ByteBuffer? = null
    private var uvBuffer: ByteBuffer? = null

    override fun onCreateTextureBuffers(frameBufferSize: Int, frameWidth: Int, frameHeight: Int) {
        yBuffer = allocateByteBuffer(frameWidth * frameHeight)
        // Half of w*h: for 640x480 the Y buffer is 307200 bytes and the chroma buffer 153600
        // bytes, which makes 320x240 texels of two bytes each.
        uvBuffer = allocateByteBuffer(frameWidth * frameHeight / 2)
    }

    override fun loadTextureBuffers(textureName: String, frame: ByteArray, frameWidth: Int, frameHeight: Int): SceneTextureInfo {
        val byteSize = frameWidth * frameHeight
        return when (textureName) {
            YTextureName -> {
                yBuffer?.run {
                    // Copies exactly limit() bytes, so the frame must hold at least w*h*3/2 bytes,
                    // or put throws.
                    put(frame, 0, limit())
                    position(0)
                }
                SceneTextureInfo(
                        GLES20.GL_LUMINANCE,
                        frameWidth, frameHeight, yBuffer!!)
            }
            UVTextureName -> {
                uvBuffer?.run {
                    // Chroma starts right after the Y plane, at offset w*h.
                    put(frame, byteSize, limit())
                    position(0)
                }
                SceneTextureInfo(
                        GLES20.GL_LUMINANCE_ALPHA,
                        frameWidth / 2, frameHeight / 2, uvBuffer!!)
            }
            else -> throw RuntimeException("Unknown Texture Name passed: $textureName")
        }
    }

    override fun onDestroyTextureBuffers() {
        yBuffer?.clear()
        uvBuffer?.clear()
        uvBuffer = null
        yBuffer = null
    }

    companion object {
        const val YTextureName = "yTexture"
        const val UVTextureName = "uvTexture"
    }
}
