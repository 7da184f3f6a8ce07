/*
 * Logs each Throwable passed to it at error level through Timber.
 */
package com.selrofen.enterprise.chat

import timber.log.Timber

internal object MessageListPresenterErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.e(throwable)
    }
}
