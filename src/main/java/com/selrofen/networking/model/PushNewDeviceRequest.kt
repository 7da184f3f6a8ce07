/*
 * Gson session request sending a devicePayload string and an optional messagePayload that defaults
 * to null.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PushNewDeviceRequest(
        @Expose @SerializedName("devicePayload") val newDevicePayload: String,
        @Expose @SerializedName("messagePayload") val contentBackupPayload: String? = null
) : SelrofenSessionRequest()
