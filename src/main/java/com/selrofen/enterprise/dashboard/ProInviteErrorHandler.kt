/*
 * Returns a lambda that forwards any request error to the activity's handleProInviteError.
 */
package com.selrofen.enterprise.dashboard

fun ProInviteErrorHandler(activity: DashboardListActivity): (Throwable) -> Unit = { throwable ->
  activity.handleProInviteError(throwable)
}
