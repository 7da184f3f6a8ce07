package com.selrofen.networking.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.selrofen.networking.model.DirectoryUser
import com.selrofen.networking.model.DirectorySearchResponse
import java.lang.reflect.Type

/**
 * Builds a DirectorySearchResponse from the server's JSON: the DirectoryUser list (key matches or users) and the apiCode.
 */
class DirectorySearchResponseDeserializer : JsonDeserializer<DirectorySearchResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DirectorySearchResponse {
        val users = json.responseList<DirectoryUser>(context, DirectoryUser::class.java, "matches", "users")
        return DirectorySearchResponse(users, json.apiCode())
    }
}
