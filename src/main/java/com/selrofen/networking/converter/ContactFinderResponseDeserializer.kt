/*
 * Turns a contact finder reply into a ContactFinderResponse by handing the list parsing to
 * responseList and reading the code with apiCode().
 */
package com.selrofen.networking.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.selrofen.networking.model.ContactFinderResult
import com.selrofen.networking.model.ContactFinderResponse
import java.lang.reflect.Type

/**
 * Builds a ContactFinderResponse from the server's JSON: the ContactFinderResult list (key results) and the apiCode.
 */
class ContactFinderResponseDeserializer : JsonDeserializer<ContactFinderResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ContactFinderResponse {
        // The reply may be a bare array, an object whose "results" value is an array, or an object
        // keyed by id. Elements that are not objects are dropped, and a missing or JSON-null key
        // yields an empty list.
        val results = json.responseList<ContactFinderResult>(context, ContactFinderResult::class.java, "results")
        return ContactFinderResponse(results, json.apiCode())
    }
}
