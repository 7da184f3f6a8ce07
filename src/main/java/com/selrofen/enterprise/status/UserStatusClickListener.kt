package com.selrofen.enterprise.status

/**
 * Told when the confirm or reject button of a user status row is tapped.
 */
interface UserStatusClickListener {
    fun onConfirmButtonClicked(userStatus: UserStatusModel)
    fun onRejectButtonClicked(userStatus: UserStatusModel)
}
