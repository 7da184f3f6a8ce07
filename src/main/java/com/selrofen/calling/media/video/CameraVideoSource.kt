/*
 * Feeds NV21 preview frames from the legacy Android Camera to a VideoSource.Callback, along with
 * the frame size and rotation needed to show them upright. The public start, switchSource, stop
 * and release methods only post Runnables to a private HandlerThread, so camera opening, parameter
 * setup and teardown all run in order on that one thread. startTask opens the camera through
 * initializeCamera if none is open, queues three rotating callback buffers and enables an
 * orientation listener. onPreviewFrame copies each filled buffer into outputBuffer and hands the
 * buffer back to the camera. stopTask keeps the default camera open for a quick restart but drops
 * any other one, and releaseTask tears everything down, after which posting does nothing because
 * the handler is null.
 */
package com.selrofen.calling.media.video

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Camera.PreviewCallback
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.util.SparseArray
import android.view.OrientationEventListener
import android.view.Surface
import android.view.WindowManager
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.calling.TAG
import com.selrofen.calling.VERBOSE_LOGGING
import com.selrofen.calling.forEach
import com.selrofen.calling.isChromeOS
import com.selrofen.calling.suppress
import kotlin.math.abs
import timber.log.Timber

class CameraVideoSource(private val context: Context) : VideoSource, PreviewCallback {

    companion object {

        private const val DESIRED_WIDTH = 640
        private const val FRAME_DELAY = 100L
        /**
         * Tried in this order; the first one the camera supports wins, and if none is supported
         * the camera's first listed mode is kept.
         */
        private val PREFERRED_FOCUS_MODES = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_AUTO,
            Camera.Parameters.FOCUS_MODE_FIXED
        )
    }

    /**
     * Rotation in degrees for upright display, set by initializeCamera; on ChromeOS it is shifted
     * a further 180 degrees.
     */
    override var originalAngle = 0
    override var requiresMirroring = false
    override val isStarted: Boolean
        get() = started

    private var lastFrameTime = System.currentTimeMillis()
    private var height = 0

    /**
     * Camera info keyed by camera id, filled once in init for ids 0 until getNumberOfCameras.
     */
    internal val availableCameras = SparseArray<Camera.CameraInfo>()
    /**
     * Three preview buffers queued with addCallbackBuffer so the camera can fill one while another
     * is being copied; all are sized in initializeCamera and emptied by releaseTask.
     */
    internal var buffer1 = ByteArray(0)
    internal var buffer2 = ByteArray(0)
    internal var buffer3 = ByteArray(0)
    internal var callback: VideoSource.Callback? = null
    internal var camera: Camera? = null
    /**
     * Stays -1 if init finds no camera with the desired facing; getRotationAngle returns 0 in that
     * case.
     */
    internal var currentCameraID: Int = -1
    internal var defaultCameraID = -1
    internal var handler: Handler? = null
    internal var handlerThread: HandlerThread? = null
    /**
     * One array is handed to the callback for every frame, so its contents are overwritten by the
     * next frame.
     */
    internal var outputBuffer = ByteArray(0)
    /**
     * Preview target the camera is given before startPreview; frames are read through the preview
     * callback, not from this texture.
     */
    internal var surfaceTexture = SurfaceTexture(0)
    internal var started = false

    init {
        Timber.i("Initializing $TAG")
        // Add each supported camera to available camera list
        val count = Camera.getNumberOfCameras()
        for (i in 0 until count) {
            val cameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(i, cameraInfo)
            availableCameras.put(i, cameraInfo)
        }

        // If a front facing camera is available, select it as initial default
        // Otherwise start with a back facing camera
        val desiredCameraFacing = if (hasFront(context.packageManager)) Camera.CameraInfo.CAMERA_FACING_FRONT
        else Camera.CameraInfo.CAMERA_FACING_BACK

        // If several cameras share the facing, the last key visited is kept as both current and
        // default.
        availableCameras.forEach { key, value ->
            if (value.facing == desiredCameraFacing) {
                currentCameraID = key
                defaultCameraID = key
            }
        }

        // Camera callbacks are delivered on the looper of the thread that called Camera.open, so
        // opening from this thread keeps onPreviewFrame on it as well.
        handlerThread = HandlerThread(TAG).also {
            it.start()
            handler = Handler(it.looper)
        }
    }

    private fun hasFront(packageManager: PackageManager) =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

    private var width = 0
    override fun hasMultipleSources() = availableCameras.size() > 1

    private var angle = 0
    private var lastOrientation = 0
    /**
     * Opens currentCameraID and configures size, format, focus and rotation; called from startTask
     * on the handler thread when no camera is open.
     */
    internal fun initializeCamera() {
        Timber.i("$TAG initializing camera $currentCameraID")
        val cameraInfo = Camera.CameraInfo().also { Camera.getCameraInfo(currentCameraID, it) }
        val camera = Camera.open(currentCameraID)
        this.camera = camera

        val cameraParams = camera.parameters
        val optimalSize = getClosestFrameSize(cameraParams.supportedPreviewSizes, DESIRED_WIDTH)
        val optimalWidth = optimalSize.width
        val optimalHeight = optimalSize.height
        val optimalPictureSize = getClosestFrameSize(cameraParams.supportedPictureSizes, DESIRED_WIDTH)
        Timber.i("Setting camera $currentCameraID preview size to ${optimalWidth}x$optimalHeight with format ${ImageFormat.NV21}")
        Timber.i("Setting camera $currentCameraID picture size to ${optimalPictureSize.width}x${optimalPictureSize.height}")
        cameraParams.setPictureSize(optimalPictureSize.width, optimalPictureSize.height)
        cameraParams.setPreviewSize(optimalSize.width, optimalSize.height)
        cameraParams.setPreviewFormat(ImageFormat.NV21)

        if (cameraParams.supportedFocusModes.isNotEmpty()) {
            var optimalFocusMode = cameraParams.supportedFocusModes[0]
            for (focusMode in PREFERRED_FOCUS_MODES.indices) {
                if (cameraParams.supportedFocusModes.contains(PREFERRED_FOCUS_MODES[focusMode])) {
                    optimalFocusMode = PREFERRED_FOCUS_MODES[focusMode]
                    break
                }
            }
            with(cameraParams) {
                focusMode = optimalFocusMode
                Timber.i("Set camera $currentCameraID focus mode to $focusMode")
            }
        }

        // Parameter changes are made on a copy and only take effect when assigned back here.
        camera.parameters = cameraParams
        // size * byte per pixel (depends on image format)
        val requiredByteArraySize = ((optimalWidth * optimalHeight) * (ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0)).toInt()
        Timber.i("Initializing camera $currentCameraID buffers with size $requiredByteArraySize")
        buffer1 = ByteArray(requiredByteArraySize)
        buffer2 = ByteArray(requiredByteArraySize)
        buffer3 = ByteArray(requiredByteArraySize)
        outputBuffer = ByteArray(requiredByteArraySize)
        camera.setPreviewTexture(surfaceTexture)

        // getRotationAngle reads currentCameraID and the current display rotation.
        angle = getRotationAngle()
        camera.setDisplayOrientation(angle)

        // For the front camera the angle is mirrored after setting the display orientation, so 90
        // becomes 270.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && angle > 0) {
            angle = 360 - angle
        }

        // Angle needed to show the video upright; turned by a further 180 degrees on ChromeOS
        originalAngle = if (context.isChromeOS()) (angle + 180) % 360 else angle
        // Front camera frames are reported as needing a mirror flip.
        requiresMirroring = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        width = cameraParams.previewSize.width
        height = cameraParams.previewSize.height
        // Tells the callback the new frame size and angle before the preview starts.
        callback?.onVideoChanged(optimalWidth, optimalHeight, angle)
        this.camera = camera
    }

    override fun start(callback: VideoSource.Callback) {
        Timber.i("Posting $TAG start task")
        // The callback is stored at once; the camera itself is opened later on the handler thread.
        this.callback = callback
        handler?.post(startTask)
    }

    override fun switchSource() {
        // If front or back camera is available and other source is available, switch
        if (!hasMultipleSources()) {
            return
        }
        Timber.i("Posting $TAG switch source task")
        handler?.post(switchSourceTask)
    }

    override fun stop() {
        Timber.i("Posting $TAG stop task")
        handler?.post(stopTask)
    }

    override fun release() {
        Timber.i("Posting $TAG release task")
        // Clears queued start, switch and stop tasks so release is the next thing the thread runs.
        handler?.removeCallbacksAndMessages(null)
        handler?.post(releaseTask)
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        if (data == null) {
            Timber.w("Received null data")
            return
        }

        // Copies exactly outputBuffer.size bytes, the same size initializeCamera gave the three
        // callback buffers.
        System.arraycopy(data, 0, outputBuffer, 0, outputBuffer.size)
        callback?.onFrameAvailable(outputBuffer)

        if (callback == null && VERBOSE_LOGGING) Timber.e("$TAG Callback is null when processing new frame")
        // Hand the buffer back to the camera so it can be filled with the next frame
        camera.addCallbackBuffer(data)
    }

    /**
     * Turns sensor orientation into a rotation for the callback, skipping readings that round to
     * the same quarter turn as the last one.
     */
    private fun onOrientationChanged(orientation: Int) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Rounds to the nearest quarter turn: 50 gives 95 / 90 * 90 = 90, and 350 gives 360, which
        // is folded to 0.
        val rawOrientation = (orientation + 45) / 90 * 90
        var degrees = if (rawOrientation == 360) 0 else rawOrientation
        if (degrees == lastOrientation) return
        Timber.d("Setting camera orientation to $degrees")
        lastOrientation = degrees
        val cameraInfo = availableCameras[currentCameraID]
        // Uses the unrounded reading; a front camera mounted at 270 with a reading of 50 gives
        // (270 - 50 + 360) % 360 = 220.
        degrees = if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (cameraInfo.orientation - orientation + 360) % 360
        } else { // back-facing
            (cameraInfo.orientation + orientation) % 360
        }
        // Buckets into quarter turns, so 220 becomes 180; a boundary value matches the first range
        // listed, and 315 or more becomes 360 rather than 0.
        degrees = when (degrees) {
            in 0..45 -> 0
            in 45..135 -> 90
            in 135..225 -> 180
            in 225..315 -> 270
            in 315..360 -> 360
            else -> degrees
        }
        callback?.onVideoChanged(width, height, degrees)
    }

    private val orientationListener = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onOrientationChanged(orientation: Int) {
            this@CameraVideoSource.onOrientationChanged(orientation)
        }
    }

    /**
     * Picks the size whose width is nearest idealWidth, keeping the earlier entry on ties; for
     * widths 320, 720, 640 and ideal 640 the differences 320, 80, 0 select 640. An empty list
     * makes the final !! throw.
     */
    private fun getClosestFrameSize(sizes: MutableList<Camera.Size>, idealWidth: Int): Camera.Size {
        var bestSize: Camera.Size? = null
        var lastWidthDifference = 0

        sizes.forEach {
            if (bestSize == null) {
                bestSize = it
                lastWidthDifference = abs(it.width - idealWidth)
                return@forEach
            }

            val thisWidth = it.width
            val thisWidthDifference = abs(thisWidth - idealWidth)
            if (thisWidthDifference < lastWidthDifference) {
                lastWidthDifference = thisWidthDifference
                bestSize = it
                if (thisWidthDifference == 0) return@forEach
            }
        }
        return bestSize!!
    }

    /**
     * Combines the camera's mounting orientation with the display rotation; returns 0 if no camera
     * is selected or no WindowManager is available.
     */
    private fun getRotationAngle(): Int {
        if (currentCameraID == -1) {
            return 0
        }
        val cameraInfo = availableCameras[currentCameraID]
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm?.let {
            val rotation: Int =
                when (it.defaultDisplay.rotation) {
                    Surface.ROTATION_0 -> 0
                    Surface.ROTATION_90 -> 90
                    Surface.ROTATION_180 -> 180
                    Surface.ROTATION_270 -> 270
                    else -> 0
                }
            Timber.i("$TAG Found angle orientation: $rotation with camera orientation: ${cameraInfo.orientation}")
            var angle: Int
            // Front facing camera
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0, then
                // (360 - 0) % 360 = 0.
                angle = (cameraInfo.orientation + rotation) % 360
                angle = (360 - angle) % 360 // compensate the mirror
            } else { // back-facing
                // Adding 360 keeps the result non-negative; a back camera at 90 with the display
                // at 270 gives (90 - 270 + 360) % 360 = 180.
                angle = (cameraInfo.orientation - rotation + 360) % 360
            }
            Timber.i("$TAG Adjusted angle to $angle")
            return angle
        }
        return 0
    }

    /**
     * Runs on the handler thread and does nothing if already started.
     */
    internal val startTask = Runnable {
        if (isStarted) {
            Timber.e("$TAG already started")
            return@Runnable
        }

        fun startCamera() {
            // A camera left open by stopTask, which is only ever the default one, is reused
            // without reconfiguring.
            if (camera == null) {
                initializeCamera()
            }

            // Reads the property after initializeCamera assigned it, so the freshly opened camera
            // is used.
            with(camera) {
                this?.apply {
                    setPreviewCallbackWithBuffer(this@CameraVideoSource)
                    addCallbackBuffer(buffer1)
                    addCallbackBuffer(buffer2)
                    addCallbackBuffer(buffer3)
                }
                this?.startPreview()
                started = true
                orientationListener.enable()
            }
        }

        Timber.i("Starting $TAG")
        suppress {
            try {
                startCamera()
            } catch (e: Exception) {
                Timber.e("$TAG Unable to start camera preview")
                Timber.e(e)
                SelrofenBugReporter.report(e)
                // Only a RuntimeException leads to one retry: the camera is fully released so
                // startCamera opens it again, and a second failure goes to the callback. The !!
                // requires start to have set a callback.
                if (e is RuntimeException) {
                    Timber.i("$TAG Reinitializing camera")
                    val savedCallback = callback!!
                    suppress { camera?.stopPreview() }
                    suppress { camera?.setPreviewCallback(null) }
                    suppress { camera?.release() }
                    camera = null
                    callback = savedCallback
                    try {
                        startCamera()
                    } catch (e2: Exception) {
                        Timber.e("$TAG Unable to reinitialize camera")
                        Timber.e(e2)
                        savedCallback.onVideoSourceInitError(e2)
                    }
                }
            }
        }
        Timber.i("Finished starting $TAG")
    }

    /**
     * The next camera is chosen by position in availableCameras, wrapping from the last to the
     * first; nothing changes unless the source is started.
     */
    private val switchSourceTask = Runnable {
        Timber.i("$TAG switching sources")
        // If the index is the end of the array, we want to actually go to the start
        var nextCameraIndex = availableCameras.indexOfKey(currentCameraID) + 1
        if (nextCameraIndex == availableCameras.size()) {
            nextCameraIndex = 0
        }
        if (isStarted) {
            val savedCallback = callback!!
            // stopTask may reset currentCameraID to the default, so the next id is computed
            // beforehand and assigned only after the old camera is released.
            stopTask.run()
            suppress { camera?.setPreviewCallback(null) }
            suppress { camera?.release() }
            camera = null

            callback = savedCallback
            currentCameraID = availableCameras.keyAt(nextCameraIndex)
            startTask.run()
        }
    }

    /**
     * Stops the preview; keeps the default camera open for the next start but releases any other
     * one and points currentCameraID back to the default.
     */
    internal val stopTask = Runnable {
        if (!isStarted) {
            Timber.e("$TAG already stopped")
            return@Runnable
        }
        Timber.i("Stopping $TAG")
        suppress { camera?.stopPreview() }
        suppress { camera?.setPreviewCallback(null) }
        started = false

        if (currentCameraID != defaultCameraID) {
            currentCameraID = defaultCameraID
            suppress { camera?.release() }
            camera = null
        }
        orientationListener.disable()
        Timber.i("Finished stopping $TAG")
    }

    /**
     * Drops every queued task and ends the thread; afterwards handler is null, so later start,
     * stop or switch calls post nothing.
     */
    private val releaseTask = Runnable {
        Timber.i("Releasing $TAG")
        handler?.removeCallbacksAndMessages(null)
        handlerThread?.quitSafely()
        handlerThread = null
        handler = null
        suppress { camera?.stopPreview() }
        suppress { camera?.setPreviewCallback(null) }
        suppress { camera?.release() }
        suppress { surfaceTexture.release() }
        orientationListener.disable()
        callback = null
        camera = null
        // Drops this object's references to the frame arrays.
        buffer1 = ByteArray(0)
        buffer2 = ByteArray(0)
        buffer3 = ByteArray(0)
        outputBuffer = ByteArray(0)
        started = false
        Timber.i("Finished releasing $TAG")
    }
}
