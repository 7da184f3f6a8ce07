/*
 * Flattens ContactFinderTargets into a top-level JSON array with one object per target, each
 * holding a nested links array. No wrapper object is written, only the array itself.
 */
package com.selrofen.networking.converter

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.selrofen.networking.model.ContactFinderTargets
import java.lang.reflect.Type

/**
 * Writes the contact finder targets as an array of {"id": identifier, "links": [{"linkID": hash,
 * "type": link type value}]}.
 */
class ContactFinderTargetsSerializer : JsonSerializer<ContactFinderTargets> {
    override fun serialize(src: ContactFinderTargets, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val targets = JsonArray()
        for (target in src.targets) {
            val links = JsonArray()
            // Links keep their input order, and a target with no links still gets an empty "links"
            // array.
            for (link in target.links) {
                links.add(JsonObject().apply {
                    addProperty("linkID", link.idHash)
                    // The numeric wire value of LinkIDType is written, not the enum name; for
                    // example, PHONE becomes 2.
                    addProperty("type", link.idType.value)
                })
            }
            targets.add(JsonObject().apply {
                addProperty("id", target.identifier)
                add("links", links)
            })
        }
        return targets
    }
}
