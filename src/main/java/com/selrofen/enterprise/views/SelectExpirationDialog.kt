/*
 * Shows a single-choice list of expiration values for either the envelope timer or burn-on-read,
 * keeping only the configured values within the min and max range, sorted, with a custom entry
 * last. The caller sets type, currentValue, the range and callback before showing it. Taps on the
 * list only change the pending selection. Done reports that selection through callback only when
 * it differs from currentValue, while Cancel reports nothing.
 */
package com.selrofen.enterprise.views

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R
import com.selrofen.enterprise.helpers.TimerType

class SelectExpirationDialog : DialogFragment() {

    companion object {
        /**
         * Sentinel for the trailing custom entry, and the preselected item when currentValue is
         * not listed.
         */
        const val EXPIRATION_CUSTOM: Long = -1
    }

    var type: TimerType = TimerType.TTL
    var currentValue: Long = 0
    var minValue: Long = 0
    var maxValue: Long = 0
    var callback: ((expiration: Long) -> Unit) = { }

    private var selectedValue: Long = EXPIRATION_CUSTOM

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A negative current value becomes 0, so choosing custom (-1) still differs from it and
        // reaches the callback on Done.
        if (currentValue < 0) {
            currentValue = 0
        }

        val title = when (type) {
            TimerType.TTL -> R.string.message_timer_dialog_title
            TimerType.BOR -> R.string.message_bor_dialog_title
        }

        val items = when (type) {
            TimerType.TTL -> SelrofenConfig.availableEnvelopeTTL
            TimerType.BOR -> SelrofenConfig.availableBurnOnReadTTL
        }
            .filter {
                // Inclusive range check: with min 60 and max 3600, both 60 and 3600 stay but 30 is
                // dropped; with both left at 0, only a configured 0 survives.
                !(minValue > it || maxValue < it)
            }.sorted().toMutableList()

        // Add custom field at the end.
        items.add(EXPIRATION_CUSTOM)

        // Create label names that match ttls list.
        val labels = items.map { item: Long ->
            when (item) {
                EXPIRATION_CUSTOM -> {
                    context?.getString(R.string.message_timer_custom)
                }
                else -> {
                    CoreUtils.formatTTLForLabel(context, item, true)
                }
            }
        }.toTypedArray()

        // An unlisted value leaves selectedValue on the custom sentinel, so the last row starts
        // checked.
        if (items.contains(currentValue)) {
            selectedValue = currentValue
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(title)
        builder.setSingleChoiceItems(labels,
            items.indexOf(selectedValue)) { _: DialogInterface?, which: Int ->
            selectedValue = items[which]
        }
        builder.setNegativeButton(R.string.dialog_button_cancel) { _: DialogInterface?, _: Int -> }
        builder.setPositiveButton(R.string.dialog_button_done) { _: DialogInterface?, _: Int ->
            if (selectedValue != currentValue) {
                callback(
                    selectedValue
                )
            }
        }
        return builder.create()
    }
}
