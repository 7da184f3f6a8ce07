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
 * Lists the message timer (expiration) or burn-on-read values the network allows, plus a custom
 * entry, with the current value checked. Tapping an entry hands its value in seconds to the
 * listener and closes the dialog; the custom entry hands over [TIMER_CUSTOM] (-1), on which the
 * caller opens [ExpirationDialog].
 */
class MessageTimerDialog : DialogFragment() {

    interface MessageTimerDialogListener {
        fun messageTimerSelected(selectedTTL: Long)
        fun getCurrentValue(): Long
        fun getTimerType(): TimerType
    }

    companion object {
        const val TIMER_CUSTOM: Long = -1
    }

    private var listener: MessageTimerDialogListener? = null

    fun setMessageTimerDialogListener(listener: MessageTimerDialogListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val listener = listener
        // Without a listener (e.g. restored after process death) there is nobody to tell the
        // choice, so the dialog closes itself.
        if (listener == null) {
            showsDialog = false
            dismissAllowingStateLoss()
            return super.onCreateDialog(savedInstanceState)
        }

        val type = listener.getTimerType()
        val title = when (type) {
            TimerType.TTL -> R.string.message_timer_dialog_title
            TimerType.BOR -> R.string.message_bor_dialog_title
        }
        val items = when (type) {
            TimerType.TTL -> SelrofenConfig.availableEnvelopeTTL
            TimerType.BOR -> SelrofenConfig.availableBurnOnReadTTL
        }.sorted().toMutableList()
        items.add(TIMER_CUSTOM)

        val labels = items.map { item: Long ->
            if (item == TIMER_CUSTOM) {
                getString(R.string.message_timer_custom)
            } else {
                CoreUtils.formatTTLForLabel(context, item, true)
            }
        }.toTypedArray()

        val currentValue = listener.getCurrentValue()
        // A current value that is not one of the listed ones is a custom value.
        val checkedIndex = if (items.contains(currentValue)) items.indexOf(currentValue) else items.indexOf(TIMER_CUSTOM)

        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setSingleChoiceItems(labels, checkedIndex) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                listener.messageTimerSelected(items[which])
            }
            .setNegativeButton(R.string.dialog_button_cancel) { _: DialogInterface?, _: Int -> }
            .create()
    }
}
