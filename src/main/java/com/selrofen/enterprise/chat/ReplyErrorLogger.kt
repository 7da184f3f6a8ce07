/*
 * Sends any error passed in to Timber at error level.
 */
package com.selrofen.enterprise.chat

import timber.log.Timber

/**
 * Logs the given error
 */
internal object ReplyErrorLogger : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        Timber.e(error)
    }
}
