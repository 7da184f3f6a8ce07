// Stand-in for CWAC CameraView (com.commonsware.cwac.camera.CameraView, not served by any
// registry), with the API its callers use: a camera preview view that hands every preview frame
// to its previewCallback. While attached to a window it runs the first back-facing camera.
@file:Suppress("DEPRECATION")

package com.commonsware.cwac.camera

import android.content.Context
import android.content.res.Configuration
import android.hardware.Camera
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    /** Receives the preview frames. */
    fun interface PreviewCallback {
        fun onPreview(preview: Preview)
    }

    /**
     * One preview frame: [data] in the camera's preview format (NV21 by default, luminance
     * first), [width] x [height] as the camera delivers it, and [orientation] the screen's
     * Configuration orientation at the time (1 = portrait, when the frame is turned against the
     * screen).
     */
    class Preview(
        @JvmField val data: ByteArray,
        @JvmField val width: Int,
        @JvmField val height: Int,
        @JvmField val orientation: Int
    )

    /** Set to receive frames; null stops the delivery. */
    var previewCallback: PreviewCallback? = null
        set(value) {
            field = value
            updateFrameDelivery()
        }

    private var camera: Camera? = null
    private var surfaceReady = false

    init {
        holder.addCallback(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        openCamera()
    }

    override fun onDetachedFromWindow() {
        releaseCamera()
        super.onDetachedFromWindow()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        camera?.let { showPreviewOn(it) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        camera?.let {
            it.stopPreview()
            it.setPreviewDisplay(null)
        }
    }

    private fun openCamera() {
        if (camera != null) {
            return
        }
        val opened = try {
            Camera.open()
        } catch (e: RuntimeException) {
            // In use by another app, or no permission.
            null
        } ?: return
        camera = opened
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        opened.setDisplayOrientation(if (portrait) 90 else 0)
        updateFrameDelivery()
        if (surfaceReady) {
            showPreviewOn(opened)
        } else {
            opened.startPreview()
        }
    }

    private fun showPreviewOn(camera: Camera) {
        camera.stopPreview()
        camera.setPreviewDisplay(holder)
        camera.startPreview()
    }

    private fun updateFrameDelivery() {
        val camera = camera ?: return
        if (previewCallback == null) {
            camera.setPreviewCallback(null)
            return
        }
        camera.setPreviewCallback { data, cam ->
            val callback = previewCallback
            if (data != null && callback != null) {
                val size = cam.parameters.previewSize
                callback.onPreview(Preview(data, size.width, size.height, resources.configuration.orientation))
            }
        }
    }

    private fun releaseCamera() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }
}
