package com.selrofen.networking.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The property usernameHash is sent under the JSON key "selrofenHash".
 */
data class AddDeviceRequest(
        @Expose @SerializedName("selrofenHash")
        val usernameHash: String,
        @Expose @SerializedName("device")
        val device: Device,
        @Expose @SerializedName("transactionID")
        val transactionID: String
) : SelrofenRequest()
