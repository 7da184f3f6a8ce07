/*
 * Caps the height by rewriting the incoming height spec before ScrollView measures, so the content
 * is laid out no taller than the cap.
 */
package com.selrofen.enterprise.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.selrofen.enterprise.R

/**
 * A [ScrollView] that grows with its content up to [maxHeight] pixels and scrolls beyond that.
 * The limit defaults to R.dimen.max_height_scroll_view.
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    var maxHeight: Int = context.resources.getDimensionPixelSize(R.dimen.max_height_scroll_view)
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        // A cap of zero or less leaves the parent's spec untouched.
        if (maxHeight > 0) {
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // UNSPECIFIED gives no parent limit, so only the cap applies; otherwise the smaller
            // wins, e.g. parent 300 px and cap 200 px gives AT_MOST 200.
            val limit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxHeight else minOf(size, maxHeight)
            heightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST)
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
