package com.selrofen.calling.media.video.opengl

import com.selrofen.calling.media.video.VideoFrameType
import javax.microedition.khronos.egl.EGLConfig

/**
 * Renderer driven by a GL thread: told of the surface's life and asked to draw, and fed the frame,
 * its angle, mask and frame type from the view.
 */
interface IGLSceneRender {

    fun onSurfaceCreated(config: EGLConfig)

    fun onSurfaceChanged(width: Int, height: Int)

    fun onSurfaceDestroy()

    fun onDrawScene()

    fun setAngle(newAngle: Float)

    fun setSceneFrame(frame: ByteArray?, frameWidth: Int, frameHeight: Int)

    fun setSceneMask(width: Int, height: Int)

    fun setSceneFrameType(sceneType: VideoFrameType)
}
