/*
 * Uploads a frame of four bytes per pixel as one GL_RGBA texture sampled by fragmentRGB.glsl. A
 * single staging buffer is sized on each frame-size change.
 */
package com.selrofen.calling.media.video.opengl.scenes

import android.content.Context
import android.opengl.GLES20
import java.nio.ByteBuffer

internal class GLSceneRGB(context: Context) : GLGenericScene(context) {

    companion object {
        const val MainTextureName = "mTexture"
    }
    override fun getFragmentShaderName(): String = "fragmentRGB.glsl"

    override fun getTextureNames(): List<String> = listOf(MainTextureName)

    private var mBuffer : ByteBuffer? = null

    override fun onCreateTextureBuffers(frameBufferSize: Int, frameWidth: Int, frameHeight: Int) {
        // For example, 640x480 needs 1228800 bytes; put copies that many from the start of the
        // frame, so the frame must be at least that long.
        mBuffer = allocateByteBuffer(frameWidth * frameHeight * 4)
    }

    override fun loadTextureBuffers(textureName: String, frame: ByteArray, frameWidth: Int, frameHeight: Int): SceneTextureInfo {
        return when(textureName){
            MainTextureName -> {
                mBuffer?.run {
                    put(frame, 0, limit())
                    position(0)
                }
                SceneTextureInfo(
                        GLES20.GL_RGBA, frameWidth, frameHeight, mBuffer!!)
            }
            else -> throw RuntimeException("Unknown Texture Name passed: $textureName")
        }
    }

    override fun onDestroyTextureBuffers() {
        mBuffer?.clear()
        mBuffer = null
    }
}
