/*
 * Config response keeping "config" as a raw, replaceable JsonObject rather than typed fields.
 */
package com.selrofen.networking.model

import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class GetAppConfigResponse (@Expose @SerializedName("config") var configFile: JsonObject): SelrofenResponse()
