/*
 * Shows a table's rows in a Material bottom sheet that opens at a fixed peek height and shows a
 * close button as the user drags it up. onCreateDialog sizes the sheet and sets its behavior once
 * the dialog appears. onViewCreated feeds the rows into a RecyclerView through BotTableRowAdapter
 * and wires the row selector. The slide callback switches the toolbar's navigation icon on and
 * off, and the shared showingIcon flag stops the switch from repeating.
 */
package com.selrofen.enterprise.chat.bottable

import android.app.Dialog
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.ScreenUtils
import com.selrofen.enterprise.messages.model.TableMeta
import com.selrofen.enterprise.messages.model.TableRow
import com.selrofen.enterprise.util.ViewUtil

/**
 * Bottom sheet that lists the rows of one table. Picking a row closes the sheet and hands that row
 * to actionListener. A sheet the system recreates (rotation, restored process) comes without its
 * table and listener, and closes.
 */
class BotTableBottomSheetDialog(
    private val tableMeta: TableMeta? = null,
    private val actionListener: ActionListener? = null
) : BottomSheetDialogFragment() {

    /**
     * Assigned only in onViewCreated, after the null check has passed.
     */
    private lateinit var tableAdapter: BotTableRowAdapter
    /**
     * True while the toolbar shows closeIcon, so the show and hide transitions run only when the
     * state changes and not on every slide frame.
     */
    private var showingIcon = false

    /**
     * Created on first use, once the fragment is attached, because requireContext and
     * requireActivity throw before that. It is tinted with the primary_1 theme color.
     */
    private val closeIcon: Drawable by lazy {
        val color = ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1)
        ViewUtil.getDrawable(requireActivity(), R.drawable.ic_close_white_24dp, color, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottomsheet_bot_message_table, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning here leaves tableAdapter uninitialized, so none of the wiring below may run
        // for such a sheet.
        if (tableMeta == null || actionListener == null) {
            dismiss()
            return
        }
        tableAdapter = BotTableRowAdapter().apply {
            setItems(tableMeta.tableRows)
            setSelector(object : BotTableRowViewHolder.OnItemSelected {
                override fun onItemSelected(item: TableRow) {
                    // The sheet is dismissed before the listener is called, so the listener runs
                    // while the sheet is already closing.
                    dialog?.dismiss()
                    actionListener.onTableItemClicked(item)
                }
            })
        }

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = tableMeta.tableName
        // The navigation icon only appears once the sheet is mostly expanded, so this click can
        // only happen then.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog?.dismiss()
            }
        })

        view.findViewById<RecyclerView>(R.id.contentRecyclerView).also {
            it.adapter = tableAdapter
            it.layoutManager = LinearLayoutManager(it.context)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The sheet view only exists after the dialog is shown, so sizing waits for this listener.
        // The !! throws if design_bottom_sheet is missing.
        dialog.setOnShowListener { di ->
            val sheetDialog = di as BottomSheetDialog
            val sheet = sheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            // Setting the minimum height to the full display height in raw pixels lets the
            // expanded sheet fill the screen, while the peek height limits how tall the collapsed
            // sheet is.
            sheet.minimumHeight = Resources.getSystem().displayMetrics.heightPixels
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.peekHeight = ScreenUtils.dpToPx(340)
            behavior.addBottomSheetCallback(createBottomSheetCallback())
        }
        return dialog
    }

    private fun createBottomSheetCallback(): BottomSheetBehavior.BottomSheetCallback {
        return object : BottomSheetBehavior.BottomSheetCallback() {
            /**
             * Left empty because only the slide offset matters here.
             */
            override fun onStateChanged(bottomSheet: View, newState: Int) {
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Show the close icon once the sheet is mostly expanded
                if (slideOffset >= 0.70f) {
                    showNavigationIcon(bottomSheet.findViewById(R.id.toolbar))
                } else {
                    hideNavigationIcon(bottomSheet.findViewById(R.id.toolbar))
                }
            }
        }
    }

    private fun showNavigationIcon(toolbar: Toolbar) {
        if (showingIcon) return
        showingIcon = true
        val transition = AutoTransition().apply {
            // The icon fades in over 200 ms but is removed in 50 ms, so hiding is almost instant.
            setDuration(200L)
        }
        // Must be called before the icon changes, so the change is the one that gets animated.
        TransitionManager.beginDelayedTransition(toolbar, transition)
        toolbar.setNavigationIcon(closeIcon)
    }

    private fun hideNavigationIcon(toolbar: Toolbar) {
        if (!showingIcon) return
        showingIcon = false
        val transition = AutoTransition().apply {
            setDuration(50L)
        }
        TransitionManager.beginDelayedTransition(toolbar, transition)
        toolbar.setNavigationIcon(null)
    }

    /**
     * Receives the chosen row after the sheet has been dismissed.
     */
    interface ActionListener {
        fun onTableItemClicked(item: TableRow)
    }

}
