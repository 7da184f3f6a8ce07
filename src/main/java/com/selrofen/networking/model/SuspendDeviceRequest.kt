/*
 * Gson request body naming the app ID of the device to suspend.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * targetAppID is sent under the key target_appid and extends SelrofenSessionRequest.
 */
data class SuspendDeviceRequest(@Expose
                                         @SerializedName("target_appid")
                                         val targetAppID: String): SelrofenSessionRequest()
