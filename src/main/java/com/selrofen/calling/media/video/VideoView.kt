/*
 * A FrameLayout that shows a full-size TextureView and, when showFPS is set at construction, a
 * small grey label pinned to the left edge and centred vertically. The label is added only in that
 * case, and updateFPS writes to it. Because showFPS is fixed at construction, the label can never
 * be turned on later.
 */
package com.selrofen.calling.media.video

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.TextView

class VideoView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val showFPS: Boolean = false
) : FrameLayout(context, attrs, defStyleAttr) {
    val textureView: TextureView = TextureView(context)
    private val fpsTextView: TextView = TextView(context).apply {
        textSize = 14f
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.GRAY)
    }

    init {
        textureView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(textureView)

        // FPS view
        if (showFPS) {
            val displayMetrics = context.resources.displayMetrics

            // Converts 108x36 dp to whole pixels for this screen; at a density of 2.0 that gives
            // 216x72 px.
            val fpsViewWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108f, displayMetrics).toInt()
            val fpsViewHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, displayMetrics).toInt()

            fpsTextView.layoutParams = LayoutParams(fpsViewWidth, fpsViewHeight).apply {
                gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
            }
            addView(fpsTextView)

            // initialize FPS view
            updateFPS(0f, 0L)
        }
    }

    /**
     * Does nothing when the label was never added; for example, 14.5 and 120 show as "FPS: 14.50"
     * above "Frames: 120".
     */
    fun updateFPS(fps: Float, frameCount: Long) {
        if (!showFPS) {
            return
        }
        fpsTextView.text = String.format(FPS_FORMAT, fps, frameCount)
    }

    companion object {
        private const val FPS_FORMAT = "FPS: %.2f\nFrames: %d"
    }
}
