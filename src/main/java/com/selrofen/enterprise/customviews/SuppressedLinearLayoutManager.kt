package com.selrofen.enterprise.customviews

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import timber.log.Timber

/**
 * A [LinearLayoutManager] that logs instead of crashing on RecyclerView's "Inconsistency
 * detected" errors, which happen when the data changes while a layout is in progress. The next
 * layout pass shows the current data. Predictive item animations are off, as they trigger those
 * errors.
 */
open class SuppressedLinearLayoutManager : LinearLayoutManager {

    constructor(context: Context) : super(context)

    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(context, orientation, reverseLayout)

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Timber.e(e, "Suppressed RecyclerView inconsistency")
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
