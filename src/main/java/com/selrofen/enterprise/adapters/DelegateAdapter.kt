/*
 * Base for per-view-type delegates: each creates and binds its own holder and reads its item from
 * the shared adapter's data.
 */
package com.selrofen.enterprise.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class DelegateAdapter<ViewHolder: RecyclerView.ViewHolder, Model: Any>(val adapter: DelegateRecyclerAdapter) {
    /**
     * Reads the item at the holder's current position; callers must make sure the position is
     * valid and the element really is a Model.
     */
    fun getItem(viewHolder: ViewHolder) : Model = adapter.data[viewHolder.adapterPosition] as Model
    abstract fun onCreateViewHolder(parent: ViewGroup): ViewHolder
    abstract fun onBindViewHolder(holder: ViewHolder, item: Model, payload: List<Any>)
}
