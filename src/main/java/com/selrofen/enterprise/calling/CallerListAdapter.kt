/*
 * Every item gets the same delegate, because getViewType always answers VIEW_TYPE_CALLER. Row
 * clicks go to the listener passed to the constructor.
 */
package com.selrofen.enterprise.calling

import android.content.Context
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

/**
 * The rows of the caller list (name, picture, mute toggle).
 */
class CallerListAdapter(context: Context, clickListener: CallerClickListener) : DelegateRecyclerAdapter() {

    init {
        addAdapter(VIEW_TYPE_CALLER, CallerListDelegateAdapter(context, clickListener, this))
    }

    override fun getViewType(item: Any): Int = VIEW_TYPE_CALLER

    companion object {
        const val VIEW_TYPE_CALLER = 0
    }
}
