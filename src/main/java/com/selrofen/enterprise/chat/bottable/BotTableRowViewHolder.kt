/*
 * Binds one TableRow into its inflated item view. Column texts are hidden when blank, and an
 * action button reports the row through OnItemSelected.
 */
package com.selrofen.enterprise.chat.bottable

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.model.TableRow
import com.selrofen.enterprise.util.setVisible

/**
 * Inflates with the parent to get layout params, but does not attach, because RecyclerView
 * attaches item views itself.
 */
class BotTableRowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.item_bot_table_row,
        parent,
        false
    )
) {

    /**
     * Views are looked up on every bind. The click listener is replaced each time, so a recycled
     * holder reports the item it last bound.
     */
    fun onBind(item: TableRow, listener: OnItemSelected?) {
        itemView.findViewById<TextView>(R.id.tableFirstColumnText).also {
            it.text = item.firstColumnValue
            // Hides the text when it is null or only whitespace, so "  " hides it too.
            it.setVisible(!item.firstColumnValue.isNullOrBlank())
        }
        itemView.findViewById<TextView>(R.id.tableSecondColumnText).also {
            it.text = item.secondColumnValue
            it.setVisible(!item.secondColumnValue.isNullOrBlank())
        }
        itemView.findViewById<MaterialButton>(R.id.actionButton).also {
            it.setOnClickListener {
                listener?.onItemSelected(item)
            }
            // The action is only offered when there is a response to send and someone to receive it
            it.setVisible(!item.response.isNullOrBlank() && listener != null)
        }
    }

    /**
     * BotTableBottomSheetDialog implements this to close the sheet and forward the row.
     */
    interface OnItemSelected {
        fun onItemSelected(item: TableRow)
    }
}
