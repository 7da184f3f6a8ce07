/*
 * Multi-select list adapter for LogModel rows, which are drawn by LogDelegateAdapter under a
 * single view type. Its contextual action mode offers share and delete. Either action copies the
 * selection, finishes the mode and passes the copy to the LogClickListener. On each bind, selected
 * rows get the theme's accent colour and all other rows are transparent.
 */
package com.selrofen.enterprise.logs

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.MultiSelectDelegateRecyclerAdapter
import com.selrofen.enterprise.util.ViewUtil
import org.jetbrains.anko.backgroundColor

class LogAdapter(private val context: Context, clickListener: LogClickListener) : MultiSelectDelegateRecyclerAdapter(context) {

    companion object {
        private const val VIEW_TYPE_LOG = 1
    }

    init {
        addAdapter(VIEW_TYPE_LOG, LogDelegateAdapter(this, clickListener, selectedItems))

        actionModeCallback = object : ActionMode.Callback {

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                menu.add(Menu.NONE, R.id.context_menu_share, Menu.NONE, context.getString(R.string.context_menu_share))
                // Order Menu.NONE + 1 puts delete after share.
                menu.add(Menu.NONE, R.id.context_menu_delete, Menu.NONE + 1, context.getString(R.string.context_menu_delete))

                return true
            }

            // Returning false means the menu built in onCreateActionMode is left unchanged.
            override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                // The cast throws if a selected item is not a LogModel; map builds a new list
                // before finish(), so the callback gets the selection as it stood.
                val logList = selectedItems.map { it as LogModel }
                mode.finish()

                when (item.itemId) {
                    R.id.context_menu_delete -> clickListener.onDeleteLogsClicked(logList)
                    R.id.context_menu_share -> clickListener.onShareLogsClicked(logList)
                }

                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)

        val item = data[position]
        // Both branches set the colour on every bind, including payload binds, so recycled views
        // keep no stale highlight.
        if (selectedItems.contains(item)) {
            holder.itemView.backgroundColor = ViewUtil.getAttributeColor(context, R.attr.colorAccent)
        } else {
            holder.itemView.backgroundColor = ContextCompat.getColor(context, android.R.color.transparent)
        }
    }

    /**
     * Only LogModel is accepted; any other item fails at once and reports its class name.
     */
    override fun getViewType(item: Any): Int {
        return when (item) {
            is LogModel -> VIEW_TYPE_LOG
            else -> throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
        }
    }
}
