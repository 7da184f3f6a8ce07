/*
 * Error handler passing every throwable it is invoked with to Timber.e.
 */
package com.selrofen.enterprise.chat

import timber.log.Timber

internal object ConversationErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) { Timber.e(e) }
}
