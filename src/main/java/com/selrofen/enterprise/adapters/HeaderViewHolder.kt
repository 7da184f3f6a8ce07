/*
 * Holds the header row's text view.
 */
package com.selrofen.enterprise.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R

class HeaderViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val headerText: TextView = itemView.findViewById(R.id.headerText)
}
