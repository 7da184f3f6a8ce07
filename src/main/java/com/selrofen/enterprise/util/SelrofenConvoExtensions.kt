/*
 * Extension members on SelrofenConvoInterface that build a conversation's expiry hint, give the
 * allowed ranges for expiration and burn-on-read, and decide whether the user may leave or delete
 * it. Limits come from SelrofenConfig and the conversation's own ttl and burnOnRead.
 */
package com.selrofen.enterprise.util

import android.content.Context
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R

fun SelrofenConvoInterface.getExpirationHint(context: Context, maxTTL: Long, maxBurnOnRead: Long): String {
    val adjustedTTL = CoreUtils.getAdjustedTTL(ttl, maxTTL)
    val adjustedBurnOnRead = CoreUtils.getAdjustedTTL(burnOnRead, maxBurnOnRead)

    // Burn-on-read is shown only when it is set and no longer than the TTL. For example, an
    // adjusted TTL of 3600 with burnOnRead 600 gives the burn hint, while 0 or 7200 falls back to
    // the expiry hint.
    return if (adjustedBurnOnRead in 1..adjustedTTL) {
        context.getString(R.string.hint_message_text_burn_on_read, CoreUtils.formatTTLForLabel(context, adjustedBurnOnRead, true))
    } else {
        context.getString(R.string.hint_message_text_expires, CoreUtils.formatTTLForLabel(context, adjustedTTL, true))
    }
}

val SelrofenConvoInterface.minAllowedExpiration: Long
    get() {
        // The minimum expiration is at least 60 and at least the burn-on-read value.
        return maxOf(60L, burnOnRead)
    }

val SelrofenConvoInterface.maxAllowedExpiration: Long
    get() {
        return SelrofenConfig.maxEnvelopeTTL
    }

val SelrofenConvoInterface.minAllowedBurnOnRead: Long
    get() {
        return if (SelrofenConfig.maxBurnOnReadTTL != 0L) 1L else 0L
    }

val SelrofenConvoInterface.maxAllowedBurnOnRead: Long
    get() {
        // A config limit of 0 makes the conversation's ttl the upper bound, and
        // minAllowedBurnOnRead is then 0.
        return if (SelrofenConfig.maxBurnOnReadTTL == 0L) ttl else SelrofenConfig.maxBurnOnReadTTL
    }

val SelrofenConvoInterface.isVisible: Boolean
    get() = !isHidden && !isSyncing

fun SelrofenConvoInterface.canLeaveConvo(): Boolean {
    return if (isPrivateChat) {
        false
    } else if (isGroupConversation) {
        true
    } else {
        // For other conversations, a master may leave only if another master remains.
        !selfUser.isMaster || masters.size > 1
    }
}

fun SelrofenConvoInterface.canDeleteConvo(): Boolean {
    return if (isPrivateChat) {
        true
    } else if (isGroupConversation) {
        false
    } else {
        selfUser.isMaster
    }
}
