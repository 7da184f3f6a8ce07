/*
 * Callback for one timer option: invoking it forwards the value given at construction to the
 * owning fragment's presenter through borMessageTimerselected.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder

internal class BorTimerOptionAction(private val value: Long,
                                           private val builder: SmartOptionDialogBuilder,
                                           private val context: Context,
                                           private val owner: SecureRoomInfoFragment) : () -> Unit {

    /**
     * Takes no arguments, so the value must be fixed when the action is built.
     */
    override fun invoke() {
        owner.presenter.borMessageTimerselected(value)
    }
}
