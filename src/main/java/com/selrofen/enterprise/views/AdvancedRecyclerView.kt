/*
 * Reports to an optional EmptyCallback whenever the adapter content switches between empty and
 * non-empty. An observer registered on the current adapter compares the adapter's itemCount with
 * lastKnownSize after changes, insertions and removals, and fires only when the count crosses
 * zero. setAdapter moves the observer from the old adapter to the new one, resets lastKnownSize
 * and reports the new state right away, so the callback must be assigned before setAdapter to
 * receive that first report.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

open class AdvancedRecyclerView: RecyclerView {

    var emptyCallback: EmptyCallback? = null

    /**
     * This is the item count from the last notification. It is compared against the current count
     * to detect a crossing of zero.
     */
    private var lastKnownSize: Int = 0

    private val observer: AdapterDataObserver = object: AdapterDataObserver() {

        // A full change can move the count in either direction, so both transitions are checked
        // here.
        override fun onChanged() {
            super.onChanged()
            this@AdvancedRecyclerView.adapter?.run {
                if (lastKnownSize <= 0 && this.itemCount > 0) {
                    emptyCallback?.onViewPopulated()
                } else if (lastKnownSize > 0 && this.itemCount == 0) {
                    emptyCallback?.onViewEmpty()
                }
                lastKnownSize = this.itemCount
            }
        }

        // An insertion can only move the count away from zero, so only the populated transition is
        // checked.
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            this@AdvancedRecyclerView.adapter?.run {
                if (lastKnownSize <= 0 && this.itemCount > 0) {
                    emptyCallback?.onViewPopulated()
                }
                lastKnownSize = this.itemCount
            }
        }

        // A removal can only bring the count down to zero, so only the empty transition is
        // checked.
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            this@AdvancedRecyclerView.adapter?.run {
                if (lastKnownSize > 0 && this.itemCount == 0) {
                    emptyCallback?.onViewEmpty()
                }
                lastKnownSize = this.itemCount
            }
        }

    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    interface EmptyCallback {
        fun onViewEmpty()
        fun onViewPopulated()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The observer is detached from the outgoing adapter first, so that adapter's later
        // updates no longer change lastKnownSize.
        this.adapter?.run {
            this.unregisterAdapterDataObserver(observer)
        }
        super.setAdapter(adapter)
        adapter?.run {
            this.registerAdapterDataObserver(observer)
        }
        // A null adapter is treated as empty, so it leads to onViewEmpty.
        val count = adapter?.itemCount
        lastKnownSize = count ?: 0
        count?.run {
            if (count != 0) {
                emptyCallback?.let {
                    emptyCallback?.onViewPopulated()
                }
            } else {
                emptyCallback?.let {
                    emptyCallback?.onViewEmpty()
                }
            }
        }?: run {
            emptyCallback?.let {
                emptyCallback?.onViewEmpty()
            }
        }
    }

}
