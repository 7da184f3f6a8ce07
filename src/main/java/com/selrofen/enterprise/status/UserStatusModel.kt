/*
 * Data for one user row. With a null status and all three flags false, the row shows no buttons.
 */
package com.selrofen.enterprise.status

import com.selrofen.status.UserStatus

data class UserStatusModel(
    val username: String,
    val alias: String,
    val serverIDHash: String,
    val status: UserStatus?,
    val isInactive: Boolean = false,
    val hasSwitchedNetworks: Boolean = false,
    val showMasterControls: Boolean = false
)
