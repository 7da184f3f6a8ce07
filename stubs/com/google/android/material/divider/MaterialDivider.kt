// Stand-in for com.google.android.material.divider.MaterialDivider (newer than the served
// material 1.4.0): a horizontal divider line used in layouts. It draws the theme's list divider
// and, unless given an exact height, is as tall as that divider (at least 1dp).
package com.google.android.material.divider

import android.content.Context
import android.util.AttributeSet
import android.view.View

class MaterialDivider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        if (background == null) {
            val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
            background = a.getDrawable(0)
            a.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minThickness = Math.round(resources.displayMetrics.density).coerceAtLeast(1)
        val thickness = (background?.intrinsicHeight ?: 0).coerceAtLeast(minThickness)
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            thickness
        }
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height)
    }
}
