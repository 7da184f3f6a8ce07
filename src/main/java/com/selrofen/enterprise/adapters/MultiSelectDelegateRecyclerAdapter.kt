/*
 * Adds item selection to a DelegateRecyclerAdapter: long presses enter selection mode, either
 * through a support action mode or a plain flag, and taps then toggle items in selectedItems.
 */
package com.selrofen.enterprise.adapters

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.base.BaseActivity

abstract class MultiSelectDelegateRecyclerAdapter(private val context: Context) : DelegateRecyclerAdapter() {
    /**
     * True while taps should toggle selection instead of doing nothing.
     */
    private var isSelectingData = false
    var enableMultiSelect = true
        set(value) {
            field = value
            if (!value) {
                // Turning multi-select off drops any current selection.
                clearSelectedItems()
            }
        }
    /**
     * Holds the selected data objects themselves, matched by equals, so two equal items in data
     * share one selection state.
     */
    val selectedItems = ArrayList<Any>()
    private var actionModeDelegate: ActionMode.Callback? = null
    var actionModeCallback: ActionMode.Callback? = null
        set(value) {
            field = value
            // Rebuilds the wrapper each time so a null callback also removes action-mode handling.
            updateActionModeDelegate()
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)
        if (!enableMultiSelect) {
            return
        }
        // Looks up the delegate registered for this row's view type, so it can decide whether the
        // row may be selected.
        val adapter = adapters[getItemViewType(position)] as DelegateAdapter<RecyclerView.ViewHolder, Any>
        if (adapter is Selectable && !adapter.isSelectable()) {
            return
        }
        // Set on every bind, these listeners replace any that the delegate attached in
        // onCreateViewHolder.
        holder.itemView.setOnClickListener {
            // Checks both bounds, because the position can be -1 or past the end if data shrank
            // after binding.
            if (holder.adapterPosition < 0 || holder.adapterPosition >= data.size) {
                return@setOnClickListener
            }
            if (isSelectingData) {
                val obj = data[holder.adapterPosition]
                if (selectedItems.contains(obj)) {
                    selectedItems.remove(obj)
                } else {
                    selectedItems.add(obj)
                }
                // Rebinds just this row so it can show its new selected state.
                notifyItemChanged(holder.adapterPosition)
            }
        }
        holder.itemView.setOnLongClickListener { view ->
            actionModeDelegate?.let {
                if (context is BaseActivity) {
                    // The mode starts before the synthetic click, because the click toggles
                    // selection only when isSelectingData is true, which the wrapper's
                    // onCreateActionMode sets.
                    context.startSupportActionMode(it)
                    view.callOnClick()
                }
            } ?: run {
                // With no action mode, each long press flips the mode. Entering it selects the
                // pressed row, and leaving it clears all selections.
                isSelectingData = !isSelectingData
                if (isSelectingData) {
                    view.callOnClick()
                } else {
                    clearSelectedItems()
                }
            }
            true
        }
    }

    private fun clearSelectedItems() {
        val selectedDataExists = selectedItems.isNotEmpty()
        selectedItems.clear()
        // Rebinds every row only when something was removed, so clearing an empty selection causes
        // no refresh.
        if (selectedDataExists) {
            notifyItemRangeChanged(0, itemCount)
        }
    }

    private fun updateActionModeDelegate() {
        if (actionModeCallback == null) {
            actionModeDelegate = null
        } else {
            // The wrapper reads actionModeCallback on each call. When the callback is absent,
            // create returns true and prepare and click return false.
            actionModeDelegate = object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    isSelectingData = true
                    return actionModeCallback?.onCreateActionMode(mode, menu) ?: true
                }

                override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                    return actionModeCallback?.onPrepareActionMode(mode, menu) ?: false
                }

                override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                    return actionModeCallback?.onActionItemClicked(mode, item) ?: false
                }

                override fun onDestroyActionMode(mode: ActionMode?) {
                    // Leaves selection mode before the user callback runs, then clears the
                    // selection and refreshes the rows.
                    isSelectingData = false
                    actionModeCallback?.onDestroyActionMode(mode)
                    clearSelectedItems()
                }
            }
        }
    }
}
