/*
 * Builds a single-choice alert from the listener's timer type and current value, so
 * setMessageTimerDialogListener must be called before the dialog is created. Without a listener
 * the dialog falls back to expiration timers with 0 as the current value, and a pick goes nowhere.
 * The configured values are deduplicated and sorted ascending, and the custom sentinel is then
 * appended last. Row positions therefore map straight back to values.
 */
package com.selrofen.enterprise.convo.helpers

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R
import com.selrofen.enterprise.helpers.TimerType

/**
 * Lists the message timers the configuration allows (expiration or burn-on-read, as the listener's
 * timer type says) plus a custom entry. Picking one closes the dialog and hands the value to the
 * listener; the custom entry is handed on as [CUSTOM_TIMER] (-1). The current value is checked.
 */
class MessageTimerDialog : DialogFragment() {

    companion object {
        /**
         * Sentinel for the custom row; listeners compare against it before treating a value as a
         * timer length.
         */
        const val CUSTOM_TIMER: Long = -1
    }

    interface MessageTimerDialogListener {
        fun messageTimerSelected(selectedTimer: Long)

        fun getCurrentValue(): Long

        fun getTimerType(): TimerType
    }

    /**
     * A plain field that is not kept in the fragment's saved state, so a recreated dialog has no
     * listener until it is set again.
     */
    private var listener: MessageTimerDialogListener? = null

    fun setMessageTimerDialogListener(listener: MessageTimerDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val type = listener?.getTimerType() ?: TimerType.TTL
        val currentValue = listener?.getCurrentValue() ?: 0

        val title = when (type) {
            TimerType.TTL -> R.string.message_timer_dialog_title
            TimerType.BOR -> R.string.message_bor_dialog_title
        }

        val items = when (type) {
            TimerType.TTL -> SelrofenConfig.availableEnvelopeTTL
            TimerType.BOR -> SelrofenConfig.availableBurnOnReadTTL
        }.distinct().sorted().toMutableList()
        items.add(CUSTOM_TIMER)

        val labels = items.map { item: Long ->
            when (item) {
                CUSTOM_TIMER -> requireContext().getString(R.string.message_timer_custom)
                else -> CoreUtils.formatTTLForLabel(context, item, true)
            }
        }.toTypedArray()

        return AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setSingleChoiceItems(labels, items.indexOf(currentValue)) { dialog: DialogInterface, which: Int ->
                    dialog.dismiss()
                    // which indexes labels, which were built one-to-one from items in the same
                    // order, so it selects the value shown on the tapped row.
                    listener?.messageTimerSelected(items[which])
                }
                .setNegativeButton(R.string.dialog_button_cancel) { _: DialogInterface?, _: Int -> }
                .create()
    }
}
