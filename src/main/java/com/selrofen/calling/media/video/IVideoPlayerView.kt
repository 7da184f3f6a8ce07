package com.selrofen.calling.media.video

import android.view.TextureView
import android.view.ViewGroup

/**
 * A view that draws video frames: attached to a parent, started and stopped, and fed the current
 * frame, its angle and the mask (output size) it is cropped to.
 */
interface IVideoPlayerView {

    var mirrorOutput: Boolean

    fun start()

    fun stop()

    fun attach(parent: ViewGroup)

    fun detach(parent: ViewGroup)

    fun addTextureListener(listener: TextureView.SurfaceTextureListener)

    fun removeTextureListener(listener: TextureView.SurfaceTextureListener)

    fun setAngle(angle: Float)

    fun setMask(width: Int, height: Int)

    fun setCurrentFrame(frame: ByteArray, frameWidth: Int, frameHeight: Int)
}
