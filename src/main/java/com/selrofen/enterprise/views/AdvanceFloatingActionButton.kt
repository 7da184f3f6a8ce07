/*
 * Draws a circular count badge over a floating action button. During measuring, the code sizes the
 * circle to fit the largest possible label, places its centre on a diagonal from the button centre
 * according to the gravity, and works out a text baseline that centres the label in it.
 * onDrawForeground paints the circle and the cached label, but only while the count is positive.
 * Setters that change the badge's geometry request a new layout so these cached positions are
 * recomputed, while colour and number setters only redraw.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlin.math.cos
import kotlin.math.sin

class AdvanceFloatingActionButton : FloatingActionButton {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Built on first use. Its colour can be replaced later through setBadgeBackgroundColor.
     */
    private val badgeBackgroundPaint: Paint by lazy {
        Paint().apply {
            color = Color.DKGRAY
            this.isAntiAlias = true
        }
    }

    private val badgeTextPaint: Paint by lazy {
        Paint().apply {
            color = Color.WHITE
            // The size is in pixels and stays in force until setBadgeTextSize replaces it.
            textSize = 28f
            this.typeface = Typeface.create("", Typeface.BOLD)
            this.isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
    }

    /**
     * This value and the three fields below are written only by onMeasure, so they stay zero or
     * empty until the first measure pass.
     */
    private var badgeRadius: Float = 0f
    private var badgeBackgroundCenter: PointF = PointF()
    private var badgeTextCenter: PointF = PointF()
    private var badgeTextBound: Rect = Rect()

    private var badgeGravity: BadgeGravity = BadgeGravity.TOP_RIGHT
    private var badgeTextPadding: Int = 4

    private var count: Int = 0
    /**
     * Holds the formatted label so that drawing never has to format it. With the default threshold
     * of 100, any count of 100 or more is shown as "99+".
     */
    private var countString: String = ""
    private var countPlusThreshold: Int = 100

    enum class BadgeGravity {
        TOP_RIGHT,
        TOP_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_LEFT
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        // A count of zero or a negative count hides the badge entirely.
        count.let {
            if (it > 0) {
                drawBadge(canvas, countString)
            }
        }
    }

    private fun drawBadge(canvas: Canvas, badgeNumberText: String) {
        canvas.drawCircle(badgeBackgroundCenter.x, badgeBackgroundCenter.y, badgeRadius, badgeBackgroundPaint)
        canvas.drawText(badgeNumberText, badgeTextCenter.x, badgeTextCenter.y, badgeTextPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureBadgeMaxRadius()
        calculateBadgeBackgroundCenter()
        calculateBadgeTextCenter()
    }

    /**
     * The radius is sized from the capped label ("99+" by default), not from the current count, so
     * the circle keeps the same size for every number. Half the larger side of the text bounds is
     * taken, plus 4 px of padding.
     */
    private fun measureBadgeMaxRadius() {
        val text = createNumberString(countPlusThreshold)
        badgeTextPaint.getTextBounds(text, 0, text.length, badgeTextBound)
        badgeRadius = Math.max(badgeTextBound.width(), badgeTextBound.height()) / 2f + badgeTextPadding
    }

    private fun calculateBadgeBackgroundCenter() {
        val centerX = measuredWidth / 2f
        val centerY = measuredHeight / 2f
        // The centre lies a quarter of the width away from the button centre. For example, with a
        // 200×200 button and TOP_RIGHT at 45°, the centre is 100 + 50·cos45 ≈ 135.4 across and 100
        // − 50·sin45 ≈ 64.6 down.
        val distanceToCenter = measuredWidth / 4f
        val rotationAngle = when (badgeGravity) {
            BadgeGravity.TOP_RIGHT -> 45.0
            BadgeGravity.TOP_LEFT -> 135.0
            BadgeGravity.BOTTOM_LEFT -> 225.0
            BadgeGravity.BOTTOM_RIGHT -> 315.0
        }
        badgeBackgroundCenter.x = centerX + (cos(Math.toRadians(rotationAngle)) *
                distanceToCenter).toFloat()
        // The y value is subtracted because screen y grows downward, so positive angles point
        // upward.
        badgeBackgroundCenter.y = centerY - (sin(Math.toRadians(rotationAngle)) * distanceToCenter).toFloat()
    }

    private fun calculateBadgeTextCenter() {
        // Ascent is negative and descent is positive, so their mean is the offset from the
        // baseline to the glyph middle. With ascent −26 and descent 7, the offset is −9.5, which
        // puts the baseline 9.5 px below the circle centre.
        val badgeTextVerticalOffset = (badgeTextPaint.descent() + badgeTextPaint.ascent()) / 2.0f
        badgeTextCenter.set(
            badgeBackgroundCenter.x,
            badgeBackgroundCenter.y - badgeTextVerticalOffset
        )
    }

    private fun createNumberString(number: Int): String {
        // With a threshold of 100, an input of 150 gives "99+" and 42 gives "42".
        return if (number >= countPlusThreshold) "${countPlusThreshold - 1}+" else "$number"
    }

    fun setBadgeBackgroundColor(color: Int) {
        badgeBackgroundPaint.color = color
        invalidate()
    }

    fun setBadgeTextColor(color: Int) {
        badgeTextPaint.color = color
        invalidate()
    }

    fun setBadgeTextSize(pixel: Int) {
        badgeTextPaint.textSize = pixel.toFloat()
        // The radius and the baseline both depend on the text size, so a new layout is needed
        // before the next draw.
        requestLayout()
        invalidate()
    }

    fun setBadgeNumber(number: Int) {
        count = number
        this@AdvanceFloatingActionButton.countString = createNumberString(number)
        // No layout is needed here, because the radius was already sized for the largest label.
        this@AdvanceFloatingActionButton.invalidate()
    }

    fun setBadgeGravity(gravity: BadgeGravity) {
        badgeGravity = gravity
        // A new gravity moves the circle centre, and the circle centre is only recalculated in
        // onMeasure.
        requestLayout()
        invalidate()
    }
}
