package com.selrofen.enterprise.customviews

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Draws [text] centred in its bounds, e.g. a user's initials in place of an avatar. Without an
 * explicit size the text takes 40% of the height of [limitTextHeight] (or of the bounds).
 */
class TextDrawable(private val text: String, private val limitTextHeight: View? = null) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        color = android.graphics.Color.WHITE
    }

    private var textSize: Int = -1
    private val textBounds = Rect()

    fun setTextSize(size: Int) {
        textSize = size
        invalidateSelf()
    }

    fun setTextColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val height = limitTextHeight?.height?.takeIf { it > 0 } ?: bounds.height()
        paint.textSize = if (textSize > 0) textSize.toFloat() else height * DEFAULT_TEXT_RATIO
        // Never wider than the bounds.
        val width = paint.measureText(text)
        if (width > bounds.width() && bounds.width() > 0) {
            paint.textSize = paint.textSize * bounds.width() / width
        }
        paint.getTextBounds(text, 0, text.length, textBounds)
        canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - textBounds.exactCenterY(), paint)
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

    // An avatar (CircleImageView) draws this into a bitmap of this size: that of [limitTextHeight], or 48dp before it
    // is laid out.
    override fun getIntrinsicWidth(): Int = limitTextHeight?.width?.takeIf { it > 0 } ?: defaultSize()

    override fun getIntrinsicHeight(): Int = limitTextHeight?.height?.takeIf { it > 0 } ?: defaultSize()

    private fun defaultSize(): Int = (DEFAULT_SIZE_DP * Resources.getSystem().displayMetrics.density).toInt()

    companion object {
        private const val DEFAULT_TEXT_RATIO = 0.4f
        private const val DEFAULT_SIZE_DP = 48
    }
}
