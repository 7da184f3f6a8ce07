/*
 * Inflates layout_server under the given parent and keeps its address view for binding.
 */
package com.selrofen.enterprise.settings

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

internal class ServerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder (
        parent.inflate(R.layout.layout_server)
) {

    /**
     * Looked up once per holder, so each rebind only sets the text.
     */
    val addressText = itemView.findViewById<TextView>(R.id.addressText)

}
