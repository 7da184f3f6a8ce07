package com.selrofen.enterprise.calling

import android.content.Context
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

/**
 * The video cells of the callers on the call screen.
 *
 * hasCamera is read only when asked for, so the camera check behind it stays lazy.
 */
class CallerAdapter(context: Context, private val cameraCheck: () -> Boolean) : DelegateRecyclerAdapter() {

    val hasCamera: Boolean
        get() = cameraCheck()

    init {
        addAdapter(VIEW_TYPE_CALLER, CallerVideoCellDelegateAdapter(context, this))
        typeDiffer[Caller::class.java] = CallerDiffUtil()
    }

    override fun getViewType(item: Any): Int = VIEW_TYPE_CALLER

    companion object {
        const val VIEW_TYPE_CALLER = 0
    }
}
