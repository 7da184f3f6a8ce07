/*
 * Holds the title, description and edit button of a room's welcome header row.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R

class RoomHeaderViewHolder(layout: View): RecyclerView.ViewHolder(layout) {

    /**
     * Views are found eagerly in the constructor, and their types are non-null, so the layout must
     * contain all three ids.
     */
    val title: TextView = layout.findViewById(R.id.welcomeTitle)
    val description: TextView = layout.findViewById(R.id.welcomeDescription)
    val editButton: TextView = layout.findViewById(R.id.welcomeEditButton)

}
