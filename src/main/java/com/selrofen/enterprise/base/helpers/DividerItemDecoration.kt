/*
 * getItemOffsets leaves room under each row, and onDraw paints the divider into that room; both
 * use dividerHeight for the size.
 */
package com.selrofen.enterprise.base.helpers

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws [divider] under every item of a vertical list but the last, across the list's width
 * inside its padding. Items are offset by the divider's height.
 */
class DividerItemDecoration(private val divider: Drawable) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, still gets the offset, and
        // only the last item gets none. With 5 items, positions 0 to 3 are offset and 4 is not.
        if (position == RecyclerView.NO_POSITION || position < state.itemCount - 1) {
            outRect.set(0, 0, 0, dividerHeight())
        } else {
            outRect.setEmpty()
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        val height = dividerHeight()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Views without a position keep their offset but are skipped here, so their gap is
            // left blank.
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) {
                continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Adding translationY makes the divider follow a row while it is translated.
            val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + height)
            divider.draw(c)
        }
    }

    /**
     * At least 1 pixel, so a drawable with no intrinsic height (reported as -1) still shows a
     * line.
     */
    private fun dividerHeight(): Int = divider.intrinsicHeight.coerceAtLeast(1)
}
