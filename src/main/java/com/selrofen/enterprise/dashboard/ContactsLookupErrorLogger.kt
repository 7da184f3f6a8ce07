/*
 * Logs a contacts lookup error through Timber at error level.
 */
package com.selrofen.enterprise.dashboard

import timber.log.Timber

object ContactsLookupErrorLogger: (Throwable) -> Unit{

    override fun invoke(t: Throwable) {
        Timber.e(t)

    }
}
