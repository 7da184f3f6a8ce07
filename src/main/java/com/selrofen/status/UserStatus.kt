/*
 * Pairs a server status response with the time it was refreshed.
 */
package com.selrofen.status

import com.selrofen.networking.model.UserStatusResponse

data class UserStatus(val response: UserStatusResponse, val refreshTime: Long)
