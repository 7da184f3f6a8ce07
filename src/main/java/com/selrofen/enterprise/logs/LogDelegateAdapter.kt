/*
 * Binds log file rows. Each row shows the file's name, last-modified text and size, and passes
 * share and delete taps to the click listener. A row whose item is in the selection list hides
 * both buttons.
 */
package com.selrofen.enterprise.logs

import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.Selectable

internal class LogDelegateAdapter(
    adapter: LogAdapter,
    val clickListener: LogClickListener,
    private val selectedLogs: ArrayList<Any>
) :
    DelegateAdapter<LogViewHolder, LogModel>(adapter), Selectable {

    /**
     * Listeners are set once per holder and look up the item only when tapped, so they still hold
     * after the row is rebound. A negative adapter position means the holder is not tied to an
     * item, and the tap is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup): LogViewHolder {
        val viewHolder = LogViewHolder(parent)

        viewHolder.shareButton.setOnClickListener {
            if (viewHolder.adapterPosition >= 0) {
                clickListener.onShareLogClicked(getItem(viewHolder))
            }
        }
        viewHolder.deleteButton.setOnClickListener {
            if (viewHolder.adapterPosition >= 0) {
                clickListener.onDeleteLogClicked(getItem(viewHolder))
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: LogViewHolder, item: LogModel, payload: List<Any>) {
        holder.fileNameText.text = item.name
        holder.lastModifiedText.text = item.lastModified
        holder.fileSizeText.text = item.fileSize

        // Matching uses the list's contains check against the bound item.
        val visibility = if (selectedLogs.contains(item)) View.GONE else View.VISIBLE
        holder.shareButton.visibility = visibility
        holder.deleteButton.visibility = visibility
    }

}
