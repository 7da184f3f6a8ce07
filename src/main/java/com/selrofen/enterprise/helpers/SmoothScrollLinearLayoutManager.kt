package com.selrofen.enterprise.helpers

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager

/**
 * Override the [RecyclerView.LayoutManager.smoothScrollToPosition] function to customize smoothness
 */
class SmoothScrollLinearLayoutManager(
    val context: Context,
    reverseLayout: Boolean,
    val snapOverride: Int? = null
) : SuppressedLinearLayoutManager(context, RecyclerView.VERTICAL, reverseLayout) {

    /**
     * The startSmoothScroll call below replaces the scroller that super just started.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        super.smoothScrollToPosition(recyclerView, state, position)

        val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {

            //This controls how the target view is aligned once scrolling ends
            override fun getVerticalSnapPreference(): Int {
                // Expected to be a LinearSmoothScroller SNAP_TO_* value. Null keeps the default.
                return snapOverride ?: super.getVerticalSnapPreference()
            }

            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                // Direction comes from the layout manager, relative to the current first child.
                return super.computeScrollVectorForPosition(targetPosition)
            }

            //This returns the milliseconds it takes to scroll one pixel.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // At 160 dpi this is 50/160 = 0.3125 ms per px. At 480 dpi it is about 0.104 ms
                // per px, so one inch always takes 50 ms.
                return 50f / displayMetrics.densityDpi
            }
        }

        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }
}
