package com.selrofen.enterprise.adapters

/**
 * A delegate adapter of a [MultiSelectDelegateRecyclerAdapter] whose rows can take part in
 * multi-selection. Rows are selectable unless [isSelectable] says otherwise.
 */
interface Selectable {
    fun isSelectable(): Boolean = true
}
