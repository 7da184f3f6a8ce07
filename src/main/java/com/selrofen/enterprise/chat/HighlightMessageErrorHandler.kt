/*
 * Error callback that only logs the throwable at Timber's error level.
 */
package com.selrofen.enterprise.chat

import timber.log.Timber

internal object HighlightMessageErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        Timber.e(error)
    }
}
