/*
 * Inflates the item_file row into the parent and looks up its three text views once, so binding
 * code can set the name, modified time and size without repeated lookups.
 */
package com.selrofen.enterprise.settings

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

class FileInfoViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(parent.inflate(R.layout.item_file)) {

    val fileNameText: TextView = itemView.findViewById(R.id.fileNameText)
    val lastModifiedText: TextView = itemView.findViewById(R.id.lastModifiedText)
    val fileSizeText: TextView = itemView.findViewById(R.id.fileSizeText)
}
