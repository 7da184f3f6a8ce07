/*
 * Row view for one log entry: inflates the item layout into the parent and caches its three text
 * fields and share and delete buttons, so binding code can fill them without repeated lookups.
 */
package com.selrofen.enterprise.logs

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

class LogViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.item_log)) {

    val fileNameText: TextView = itemView.findViewById(R.id.fileNameText)
    val lastModifiedText: TextView = itemView.findViewById(R.id.lastModifiedText)
    val fileSizeText: TextView = itemView.findViewById(R.id.fileSizeText)
    val shareButton: ImageView = itemView.findViewById(R.id.shareButton)
    val deleteButton: ImageView = itemView.findViewById(R.id.deleteButton)
}
