/*
 * Sets the spacing and divider lines for a RecyclerView list of message errors and their action
 * rows. getItemOffsets reserves a top gap between two adjacent error rows, a top gap before the
 * first action row of a run, and a bottom gap under the last item. onDrawOver then draws a divider
 * inside the top of the first item and a full-width divider just above the gap before each first
 * action row. Both methods decide by comparing a child's view type with the adapter's view type at
 * the previous position.
 */
package com.selrofen.enterprise.messages.errors

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil

class MessageErrorItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * Loaded on first use, so the drawable is only fetched and tinted once onDrawOver first needs
     * it; the constructor's context is kept for that call.
     */
    private val divider by lazy { onLoadDivider(context) }
    private val dividerSideMargin: Int = context.resources.getDimensionPixelSize(R.dimen.message_error_divider_side_margin)
    private val errorExtraSpace: Int = context.resources.getDimensionPixelSize(R.dimen.message_error_vertical_spacing)
    private val actionExtraSpace: Int = context.resources.getDimensionPixelSize(R.dimen.message_error_action_vertical_spacing)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val viewHolder = parent.getChildViewHolder(view)
        val position = parent.getChildAdapterPosition(view)

        when (viewHolder) {
            is MessageErrorViewHolder -> {
                if (position > 0) {
                    // Only an error row that directly follows another error row gets a gap. For
                    // example, errors at positions 0 and 1 give position 1 a top of
                    // errorExtraSpace, while position 0 gets none.
                    if (parent.adapter?.getItemViewType(position - 1) == viewHolder.itemViewType) {
                        outRect.top = errorExtraSpace
                    }
                }
            }
            is MessageErrorActionViewHolder -> {
                if (position > 0) {
                    // This is the reverse of the error case: only the first action row of a run,
                    // after an item of another type, gets the gap.
                    if (parent.adapter?.getItemViewType(position - 1) != viewHolder.itemViewType) {
                        outRect.top = actionExtraSpace
                    }
                }
            }
        }

        //Adds bottom padding to the final item
        val adapter = parent.adapter
        // The last item reuses the action spacing as its bottom gap.
        if (adapter != null && position == adapter.itemCount - 1) {
            outRect.bottom = actionExtraSpace
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val dividerStart = parent.paddingStart
        val dividerEnd = parent.width - parent.paddingEnd
        (0 until parent.childCount).forEach { index ->
            val child: View? = parent.getChildAt(index)
            if (child != null) {
                val viewHolder = parent.getChildViewHolder(child)
                val adapterPosition = parent.getChildAdapterPosition(child)
                // Used below for topMargin, so the divider lands outside the child's margin.
                val params = child.layoutParams as RecyclerView.LayoutParams

                //Draws top divider line
                if (adapterPosition == 0) {
                    val top = child.top
                    // The divider is inset by dividerSideMargin on each side and spans the child's
                    // top edge down by its intrinsic height, drawing over the first row.
                    divider.setBounds(dividerStart + dividerSideMargin, top, dividerEnd - dividerSideMargin, top + divider.intrinsicHeight)
                    divider.draw(c)
                }

                when (viewHolder) {
                    is MessageErrorActionViewHolder -> {
                        //Draw divider row above first action item
                        if (adapterPosition > 0) {
                            if (parent.adapter?.getItemViewType(adapterPosition - 1) != viewHolder.itemViewType) {
                                // top is the upper edge of the gap reserved in getItemOffsets, and
                                // the divider ends there. With child.top 200, topMargin 0,
                                // actionExtraSpace 24 and height 1, the bounds run from 175 to
                                // 176, with the smaller value passed as the top.
                                val top = child.top - params.topMargin - actionExtraSpace
                                val bottom = top - divider.intrinsicHeight
                                divider.setBounds(dividerStart, bottom, dividerEnd, top)
                                divider.draw(c)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun onLoadDivider(context: Context): Drawable {
        return ViewUtil.getDrawable(context, R.drawable.list_divider).apply {
            // The tint is applied to the drawable returned by ViewUtil, before its first draw.
            setTint(ViewUtil.getAttributeColor(context, R.attr.primary_4))
        }
    }
}
