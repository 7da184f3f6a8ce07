package com.selrofen.enterprise.util

import android.view.View

/**
 * Sets the order in which accessibility services move through a screen's controls: row by row,
 * and within a row from first to last, whatever the layout order is. Views without an id get one.
 */
class SelrofenAccessibilityHelper {

    private val rows = ArrayList<List<View>>()
    private var root: View? = null

    /**
     * Starts applying the order to the views under [root].
     */
    fun onAttachRoot(root: View) {
        this.root = root
        applyTraversalOrder()
    }

    fun onDetachRoot() {
        root = null
    }

    /**
     * Forgets every row, so they can be added again.
     */
    fun clear() {
        rows.flatten().forEach {
            it.accessibilityTraversalAfter = View.NO_ID
            it.accessibilityTraversalBefore = View.NO_ID
        }
        rows.clear()
    }

    /**
     * Adds the next row; its views come after those of the rows added before.
     */
    fun addViewsRow(vararg views: View?) {
        val row = views.filterNotNull()
        if (row.isNotEmpty()) {
            rows.add(row)
            applyTraversalOrder()
        }
    }

    private fun applyTraversalOrder() {
        if (root == null) return
        var previous: View? = null
        for (view in rows.flatten()) {
            if (view.id == View.NO_ID) {
                view.id = View.generateViewId()
            }
            previous?.let {
                view.accessibilityTraversalAfter = it.id
                it.accessibilityTraversalBefore = view.id
            }
            previous = view
        }
    }
}
