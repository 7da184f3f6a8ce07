/*
 * Holds the contact row's username view and hides that layout's header section.
 */
package com.selrofen.enterprise.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R

class ContactViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val usernameText: TextView = itemView.findViewById(R.id.nativeContactUsername)

    init {
        // The header is hidden once, when the holder is built, so it stays hidden on every later
        // bind.
        itemView.findViewById<View>(R.id.headerLayout).visibility = View.GONE
    }
}
