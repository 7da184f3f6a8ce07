/*
 * Logs any throwable it receives as an error through Timber.
 */
package com.selrofen.messaging

import timber.log.Timber

internal object AddPendingActionErrorLogger : (Throwable) -> Unit
{
    override fun invoke(e: Throwable)
    {
        Timber.e(e)
    }
}
