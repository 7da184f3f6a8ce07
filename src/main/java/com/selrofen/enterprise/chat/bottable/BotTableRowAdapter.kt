/*
 * Keeps its own list of rows and the current selector, and passes both to the holder on each bind.
 */
package com.selrofen.enterprise.chat.bottable

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.messages.model.TableRow

/**
 * The rows of a bot message's table; a row's action button hands the row to the selector.
 */
class BotTableRowAdapter : RecyclerView.Adapter<BotTableRowViewHolder>() {

    private val items = ArrayList<TableRow>()
    private var selector: BotTableRowViewHolder.OnItemSelected? = null

    /**
     * Replaces all rows and redraws the whole list. The rows are copied into items, so later adds
     * or removes on the given list are not seen.
     */
    fun setItems(rows: List<TableRow>) {
        items.clear()
        items.addAll(rows)
        notifyDataSetChanged()
    }

    /**
     * Rebinds every row so each holder gets the new selector, which may be null.
     */
    fun setSelector(selector: BotTableRowViewHolder.OnItemSelected?) {
        this.selector = selector
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BotTableRowViewHolder(parent)

    override fun onBindViewHolder(holder: BotTableRowViewHolder, position: Int) {
        holder.onBind(items[position], selector)
    }

    override fun getItemCount(): Int = items.size
}
