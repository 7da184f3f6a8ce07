package com.selrofen.networking.converter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.selrofen.networking.model.SelfDevice
import com.selrofen.networking.model.GetSelfDevicesResponse
import java.lang.reflect.Type

/**
 * Builds a GetSelfDevicesResponse from the server's JSON: the SelfDevice list (key devices) and the apiCode.
 */
class GetSelfDevicesResponseDeserializer : JsonDeserializer<GetSelfDevicesResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): GetSelfDevicesResponse {
        val devices = json.responseList<SelfDevice>(context, SelfDevice::class.java, "devices")
        return GetSelfDevicesResponse(devices, json.apiCode())
    }
}
