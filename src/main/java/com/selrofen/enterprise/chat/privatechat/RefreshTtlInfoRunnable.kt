/*
 * Fills the expiration and bor labels of the fragment's view from the ttl and bor values,
 * formatted by CoreUtils.formatTTLForLabel, and wires each edit row to open its options. It must
 * run while the fragment has a view, since every lookup uses view!! and throws otherwise.
 */
package com.selrofen.enterprise.chat.privatechat

import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R

class RefreshTtlInfoRunnable(
    val fragment: PrivateChatInfoFragment,
    private val ttl: Long,
    private val bor: Long
) : Runnable {

    override fun run() {
        val expirationValue = fragment.view!!.findViewById<TextView>(R.id.expirationValue)
        expirationValue.text = CoreUtils.formatTTLForLabel(fragment.context, ttl, true)
        fragment.view!!.findViewById<ConstraintLayout>(R.id.expirationEditLayout)
            .setOnClickListener(ExpirationEditClickListener(this))
        val borMessageTimerValue = fragment.view!!.findViewById<TextView>(R.id.borValue)
        borMessageTimerValue.text = CoreUtils.formatTTLForLabel(fragment.context, bor, true)
        fragment.view!!.findViewById<ConstraintLayout>(R.id.borEditLayout)
            .setOnClickListener(BorEditClickListener(this))
    }
}
