package com.selrofen.networking.converter

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.selrofen.networking.model.GetUserInfoApps
import java.lang.reflect.Type

/**
 * Writes the key map of a user info target: {appIDHash: 1 when the app's info is needed, else 0}.
 */
class GetUserInfoAppsSerializer : JsonSerializer<GetUserInfoApps> {
    override fun serialize(src: GetUserInfoApps, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val map = JsonObject()
        for (app in src.apps) {
            map.addProperty(app.appIDHash, if (app.needAppInfo) 1 else 0)
        }
        return map
    }
}
