/*
 * Reads the integer apiCode field of a JSON object, returning 0 otherwise.
 */
package com.selrofen.networking.converter

import com.google.gson.JsonElement

internal fun JsonElement.apiCode(): Int {
  if (isJsonObject) {
    val jsonObject = asJsonObject
    if (jsonObject.has("apiCode")) {
      return jsonObject["apiCode"].asInt
    }
  }
  return 0
}
