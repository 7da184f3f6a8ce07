/*
 * Renders String items as section headers.
 */
package com.selrofen.enterprise.adapters

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.inflate

/**
 * Gravity and both colours apply to every header this delegate creates; the colours default to
 * values looked up from theme attributes of the given context.
 */
class HeaderDelegateAdapter(
    private val context: Context,
    adapter: DelegateRecyclerAdapter,
    private val gravity: Int = Gravity.LEFT,
    private val textColor: Int = ContextUtils.colorForAttribute(context, android.R.attr.textColorPrimary),
    private val backgroundColor: Int = ContextUtils.colorForAttribute(context, R.attr.primary_6)
) : DelegateAdapter<HeaderViewHolder, String>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): HeaderViewHolder {
        val holder = HeaderViewHolder(parent.inflate(R.layout.item_header))
        // Styling is applied only when the holder is created, because binding changes only the
        // text, so recycled headers keep it.
        holder.headerText.gravity = gravity
        // Both stored colour values go through ContextCompat.getColor as colour resource ids.
        holder.headerText.setBackgroundColor(ContextCompat.getColor(context, backgroundColor))
        holder.headerText.setTextColor(ContextCompat.getColor(context, textColor))
        return holder
    }

    override fun onBindViewHolder(holder: HeaderViewHolder, item: String, payload: List<Any>) {
        holder.headerText.text = item
    }
}
