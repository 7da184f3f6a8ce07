/*
 * Holds the views shared by every file-management row, each looked up once when the holder is
 * created so that binding does not search the layout again. Subclasses must supply contentView,
 * the view that differs by row type.
 */
package com.selrofen.enterprise.settings

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R

abstract class BaseFileManagementViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val convoNameText = itemView.findViewById<TextView>(R.id.convoNameText)
    val userNameText = itemView.findViewById<TextView>(R.id.userNameText)
    val messageDateText = itemView.findViewById<TextView>(R.id.messageDateText)
    val messageTimeText = itemView.findViewById<TextView>(R.id.messageTimeText)

    val fileNameText = itemView.findViewById<TextView>(R.id.fileNameText)
    val fileSizeText = itemView.findViewById<TextView>(R.id.fileSizeText)

    /**
     * These three views and contentView are the four state views, and the adapter keeps exactly
     * one of them visible.
     */
    val downloadButton = itemView.findViewById<ImageView>(R.id.downloadButton)
    val errorView = itemView.findViewById<ImageView>(R.id.errorView)
    val loadingView = itemView.findViewById<ProgressBar>(R.id.loadingView)

    val deleteButton = itemView.findViewById<View>(R.id.deleteButton)
    val viewButton = itemView.findViewById<View>(R.id.viewButton)

    /**
     * Shown when the file is Encrypted or Decrypted.
     */
    abstract val contentView: View
}
