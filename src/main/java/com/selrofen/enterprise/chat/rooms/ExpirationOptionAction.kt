/*
 * Callback for one expiration option. When invoked it passes its fixed constructor value to the
 * presenter's ttlMessageTimerselected, and because it takes no arguments the value is bound at
 * creation.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder

internal class ExpirationOptionAction(private val value: Long,
                             private val builder: SmartOptionDialogBuilder,
                             private val context: Context,
                             private val owner: SecureRoomInfoFragment) : () -> Unit {

    override fun invoke() {
        owner.presenter.ttlMessageTimerselected(value)
    }
}
