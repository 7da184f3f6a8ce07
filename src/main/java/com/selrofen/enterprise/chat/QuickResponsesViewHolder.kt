/*
 * Inflates one quick response row from the parent and keeps its text view, so binding can set the
 * text without another lookup.
 */
package com.selrofen.enterprise.chat

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

internal class QuickResponsesViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflate(R.layout.layout_quick_response, false)) {

    val quickResponseText: TextView = itemView.findViewById<TextView>(R.id.quickResponseText)
}
