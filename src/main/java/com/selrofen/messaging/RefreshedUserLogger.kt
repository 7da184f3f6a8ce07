/*
 * Takes a list of user statuses and writes one info log line for each, naming that status's
 * response server ID hash; an empty list logs nothing.
 */
package com.selrofen.messaging

import com.selrofen.status.UserStatus
import timber.log.Timber

internal object RefreshedUserLogger : (List<UserStatus>) -> Unit {
    override fun invoke(userStatuses: List<UserStatus>) {
        userStatuses.forEach { userStatus ->
            Timber.i("Finished refreshing %s after detecting a -34", userStatus.response.serverIDHash)
        }
    }
}
