/*
 * Turns an expiration choice into a call to onExpirationSelected on the conversation presenter.
 * The custom marker -1 opens an entry dialog with a new callback. That callback reports the TTL
 * timer type and the given bounds, and sends the entered seconds down the same presenter path.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.convo.helpers.ExpirationDialog
import com.selrofen.enterprise.helpers.TimerType
import com.selrofen.enterprise.views.SelectExpirationDialog
import timber.log.Timber

// Applies the chosen expiration time; -1 opens the dialog for a custom value
internal class ExpirationSelectionHandler constructor(private val selectDialog: SelectExpirationDialog, private val fragment: ConversationFragment, private val currentExpiration: Long, private val minExpiration: Long, private val maxExpiration: Long) : (Long) -> Unit {

    /**
     * Receives the picked number of seconds. For example, 86400 goes directly to the presenter,
     * while -1 only marks the custom choice and is never forwarded.
     */
    override fun invoke(numberOfSeconds: Long) {
        if (numberOfSeconds == -1L) {
            Timber.i("Showing custom expiration dialog")
            val expirationDialog: ExpirationDialog = ExpirationDialog.newInstance()
            expirationDialog.setCallback(object : ExpirationDialog.Callback {
                override fun getTimerType(): TimerType {
                    return TimerType.TTL
                }

                override fun getMinimumValueSeconds(): Long {
                    return minExpiration
                }

                override fun getMaximumValueSeconds(): Long {
                    return maxExpiration
                }

                override fun onValueEntered(secondsValue: Long) {
                    fragment.convoPresenter.onExpirationSelected(secondsValue)
                }
            })
            // Shown via the selection dialog's fragment manager, which must be non-null at this
            // point or the `!!` assertion throws.
            expirationDialog.show(selectDialog.fragmentManager!!, "ExpirationDialog")
        } else {
            fragment.convoPresenter.onExpirationSelected(numberOfSeconds)
        }
    }
}
