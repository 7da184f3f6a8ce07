/*
 * Fallback delegate that renders an item of any type as a centered text view saying it is
 * unsupported. The view is built in code rather than inflated, and only a full bind sets its text.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.messages.model.MessageModel

/**
 * Displays a textView with a generic text for items that are not supported
 */
class SafeAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<SafeAdapter.SafeViewHolder, Any>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): SafeViewHolder {
        val textView = TextView(parent.context)
        val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Density is truncated to an integer before the multiplication, so the padding is 24px at
        // density 3.0 but 16px at density 2.75.
        val paddingToPx = parent.context.resources.displayMetrics.density.toInt() * 8
        textView.setPadding(paddingToPx,paddingToPx,paddingToPx,paddingToPx)

        textView.layoutParams = layoutParams
        textView.gravity = Gravity.CENTER
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        return SafeViewHolder(textView)
    }

    /**
     * A non-empty payload leaves the earlier text in place. Message models also show their id,
     * while other items show only their class name.
     */
    override fun onBindViewHolder(holder: SafeViewHolder, item: Any, payload: List<Any>) {
        if (payload.isEmpty()) {
            if (item is MessageModel) {
                holder.view.text =
                    "This item is currently unsupported\nID: ${item.id} Type: ${item::class.simpleName}"
            } else {
                holder.view.text =
                    "This item is currently unsupported: Type: ${item::class.simpleName}"
            }
        }
    }

    inner class SafeViewHolder(val view: TextView) : RecyclerView.ViewHolder(view) {
    }
}
