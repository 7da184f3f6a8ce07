/*
 * No-argument callback that passes -1 to the owning fragment's presenter as the selected timer
 * value.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context

internal class BorTimerNeverAction (private val context: Context,
                                           private val owner: SecureRoomInfoFragment) : () -> Unit {
    override fun invoke() {
        owner.presenter.borMessageTimerselected(-1L)
    }
}
