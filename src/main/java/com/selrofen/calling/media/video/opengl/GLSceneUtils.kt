package com.selrofen.calling.media.video.opengl

import android.content.Context
import android.opengl.GLES20
import java.io.IOException

internal object GLSceneUtils {

    /**
     * Reads Shader file from assets
     */
    @Throws(IOException::class)
    private fun readAssetFile(
        context: Context,
        fileName: String
    ): String {
        val inputStream = context.assets.open(fileName)
        val stringBuilder = StringBuilder()

        // use closes the reader and the asset stream. readLine drops line terminators, so a
        // newline is appended after each line.
        inputStream.bufferedReader().use {
            var line = it.readLine()
            while (line != null) {
                stringBuilder.append(line).append('\n')
                line = it.readLine()
            }
        }

        return stringBuilder.toString()
    }

    /**
     * Creates Shader from file
     */
    @Throws(IOException::class)
    fun loadShaderFile(
        context: Context,
        type: Int,
        fileName: String
    ): Int {
        // An IOException from a missing or unreadable asset propagates to the caller.
        return loadShader(type, readAssetFile(context, fileName))
    }

    /**
     * Creates Shader from String
     */
    fun loadShader(
        type: Int,
        shaderCode: String
    ): Int {
        // The handle is returned whatever the compile result. glCreateShader gives 0 if creation
        // fails.
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }
}
