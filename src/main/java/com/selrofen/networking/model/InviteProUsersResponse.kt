/*
 * Response holding the invited users, passing apiCode to SelrofenResponse.
 */
package com.selrofen.networking.model

class InviteProUsersResponse(
        val invitedUsers: List<InvitedUser> = emptyList(),
        apiCode: Int = 0
) : SelrofenResponse(apiCode)
