/*
 * Rebuilds the ring and the wedge on every draw call from the current bounds, level and settings.
 * Each setter and each level change invalidates the drawable, so the next frame reflects it. One
 * Paint is shared and switched between stroke and fill within each draw.
 */
package com.selrofen.enterprise.customviews

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.TypedValue

/**
 * A circle outline filled like a pie chart to the drawable's level (0 to 100 percent), starting
 * at twelve o'clock.
 */
class PieProgressDrawable : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused on every draw instead of allocating a new rectangle.
     */
    private val innerBounds = RectF()
    private var borderWidth = 0f
    private var drawCounterClockwise = false

    fun setDrawCounterClockwise(counterClockwise: Boolean) {
        drawCounterClockwise = counterClockwise
        invalidateSelf()
    }

    /**
     * Sets the outline width in dp.
     */
    fun setBorderWidth(widthDp: Float, displayMetrics: DisplayMetrics) {
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, displayMetrics)
        invalidateSelf()
    }

    fun setColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        val size = minOf(b.width(), b.height()).toFloat()
        val left = b.exactCenterX() - size / 2f
        val top = b.exactCenterY() - size / 2f
        val half = borderWidth / 2f
        // Strokes are centred on their path, so the oval is inset by half the border. For example,
        // 200×100 bounds with a 4 px border give a 100 px square, a 96 px oval, and a stroke whose
        // outer edge reaches the full 100 px.
        innerBounds.set(left + half, top + half, left + size - half, top + size - half)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = borderWidth
        canvas.drawOval(innerBounds, paint)

        // Level 25 gives a 90° sweep. Drawable levels run to 10000, but anything above 100 is
        // clamped here and shows a full pie.
        val sweep = 360f * level.coerceIn(0, 100) / 100f
        if (sweep > 0f) {
            paint.style = Paint.Style.FILL
            // -90° is twelve o'clock; useCenter closes the arc through the centre, producing a
            // wedge rather than a curve.
            canvas.drawArc(innerBounds, -90f, if (drawCounterClockwise) -sweep else sweep, true, paint)
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
