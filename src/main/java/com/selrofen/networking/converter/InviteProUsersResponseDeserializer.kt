package com.selrofen.networking.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.selrofen.networking.model.InvitedUser
import com.selrofen.networking.model.InviteProUsersResponse
import java.lang.reflect.Type

/**
 * Builds a InviteProUsersResponse from the server's JSON: the InvitedUser list (key invitedUsers or users) and the apiCode.
 */
class InviteProUsersResponseDeserializer : JsonDeserializer<InviteProUsersResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): InviteProUsersResponse {
        val invitedUsers = json.responseList<InvitedUser>(context, InvitedUser::class.java, "invitedUsers", "users")
        return InviteProUsersResponse(invitedUsers, json.apiCode())
    }
}
