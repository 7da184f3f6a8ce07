package com.selrofen.enterprise.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

/**
 * A [FrameLayout] (used for the active caller's video) whose content can be zoomed with two
 * fingers, between 1x and [MAX_SCALE], and moved while zoomed. A double tap is not handled.
 */
class PinchToZoomLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var zoomEnabled = true

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scale = (scale * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            applyTransform(0f, 0f)
            return true
        }
    })

    /**
     * Turns zooming on or off (the call screen allows it only for a full-screen caller). Turning
     * it off puts the content back to 1x.
     */
    fun setZoomEnabled(enabled: Boolean) {
        zoomEnabled = enabled
        if (!enabled) {
            scale = 1f
            for (i in 0 until childCount) {
                getChildAt(i).apply {
                    scaleX = 1f
                    scaleY = 1f
                    translationX = 0f
                    translationY = 0f
                }
            }
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!zoomEnabled) {
            return false
        }
        // Two fingers always zoom; one finger moves the content only while zoomed in.
        return ev.pointerCount > 1 || (scale > 1f && ev.actionMasked == MotionEvent.ACTION_MOVE)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!zoomEnabled) {
            return super.onTouchEvent(event)
        }
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                dragging = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            MotionEvent.ACTION_MOVE -> if (dragging && !scaleDetector.isInProgress && event.pointerCount == 1) {
                applyTransform(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    override fun onViewRemoved(child: android.view.View?) {
        super.onViewRemoved(child)
        if (childCount == 0) {
            scale = 1f
        }
    }

    private fun applyTransform(dx: Float, dy: Float) {
        // The content may move only as far as its zoomed edges reach the layout's edges.
        val maxDx = (width * (scale - 1f)) / 2f
        val maxDy = (height * (scale - 1f)) / 2f
        for (i in 0 until childCount) {
            getChildAt(i).apply {
                scaleX = scale
                scaleY = scale
                translationX = (translationX + dx).coerceIn(-maxDx, maxDx)
                translationY = (translationY + dy).coerceIn(-maxDy, maxDy)
            }
        }
    }

    companion object {
        private const val MAX_SCALE = 4f
    }
}
