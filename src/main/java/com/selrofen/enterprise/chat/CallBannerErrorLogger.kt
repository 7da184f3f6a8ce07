/*
 * Function object that logs each received throwable through Timber at error level.
 */
package com.selrofen.enterprise.chat

import timber.log.Timber

internal object CallBannerErrorLogger : (Throwable) -> Unit {
    override fun invoke(e: Throwable) { Timber.e(e) }
}
