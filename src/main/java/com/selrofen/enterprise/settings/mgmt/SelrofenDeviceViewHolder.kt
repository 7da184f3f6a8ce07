/*
 * Looks up the row's child views once, when the holder is created, so each bind can set them
 * directly.
 */
package com.selrofen.enterprise.settings.mgmt

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R

class SelrofenDeviceViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val root: View = itemView.findViewById(R.id.parent_layout)
    val description: TextView = itemView.findViewById(R.id.device_description)
    val loginTimestamp: TextView = itemView.findViewById(R.id.device_lastLoginTimestamp)
    /**
     * Typed as a plain View because binding only changes its visibility and click listener.
     */
    val suspendButton: View = itemView.findViewById(R.id.deactivate_button)
}
