package com.selrofen.networking.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Reads the list under one of keys from a response object. The list may come as a JSON array or
 * as an object keyed by id (its values are taken); a bare array is read as the list itself.
 */
internal fun <T> JsonElement.responseList(
    context: JsonDeserializationContext,
    elementType: Type,
    vararg keys: String
): List<T> {
    val source: JsonElement? = when {
        isJsonArray -> this
        isJsonObject -> keys.firstNotNullOfOrNull { key -> asJsonObject.get(key)?.takeUnless { it.isJsonNull } }
        else -> null
    }
    val elements: List<JsonElement> = when {
        source == null -> emptyList()
        source.isJsonArray -> source.asJsonArray.toList()
        source.isJsonObject -> (source as JsonObject).entrySet().map { it.value }
        else -> emptyList()
    }
    return elements.filter { it.isJsonObject }.map { context.deserialize<T>(it, elementType) }
}
