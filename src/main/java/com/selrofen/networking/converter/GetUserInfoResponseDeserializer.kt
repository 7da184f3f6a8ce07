package com.selrofen.networking.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.selrofen.networking.model.GetUserInfoUser
import com.selrofen.networking.model.GetUserInfoResponse
import java.lang.reflect.Type

/**
 * Builds a GetUserInfoResponse from the server's JSON: the GetUserInfoUser list (key users) and the apiCode.
 */
class GetUserInfoResponseDeserializer : JsonDeserializer<GetUserInfoResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): GetUserInfoResponse {
        val users = json.responseList<GetUserInfoUser>(context, GetUserInfoUser::class.java, "users")
        return GetUserInfoResponse(users, json.apiCode())
    }
}
