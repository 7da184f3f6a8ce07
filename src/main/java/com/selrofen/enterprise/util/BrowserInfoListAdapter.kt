/*
 * Shows each BrowserInfo as a list row with its icon and label.
 */
package com.selrofen.enterprise.util

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.selrofen.enterprise.R

/**
 * Passes 0 as the layout resource because getView inflates its own rows.
 */
class BrowserInfoListAdapter(
    context: Context,
    browsers: List<BrowserInfo>
) : ArrayAdapter<BrowserInfo>(context, 0, browsers) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row when one is given, so only new rows are inflated.
        val view = convertView ?: parent.inflate(R.layout.item_browser_info)
        // Asserts non-null, so position must lie within the list passed in.
        val info = getItem(position)!!

        view.findViewById<ImageView>(R.id.browser_icon).setImageDrawable(info.icon)
        view.findViewById<TextView>(R.id.browser_label).text = info.label

        return view
    }
}
